import javax.microedition.lcdui.Command;

/**
 * A menu command that opens a uri, sending the target as its data.
 */
public final class LinkCommand extends Command {

    private final String uri;
    private final String target;

    public LinkCommand(String longLabel, int type, int priority, String uri, String target, String label) {
        super(label, longLabel, type, priority);
        this.uri = uri;
        this.target = target;
    }

    public final String getUri() {
        return uri;
    }

    public final String getTarget() {
        return target;
    }
}
