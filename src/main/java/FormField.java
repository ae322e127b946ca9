import javax.microedition.lcdui.TextField;

/**
 * A text field labelled with its name, sent as name=value when its form is submitted.
 */
public final class FormField extends TextField {

    private final String name;

    public FormField(String name, String value) {
        super(name, value, 256, TextField.ANY);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return getString();
    }
}
