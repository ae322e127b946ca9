/*
 * Collects form fields and, when an item command fires, submits their name/value pairs through a
 * LicenseChecker. The listener is itself the field list: commandAction encodes each FormField in
 * order, swaps the form's content for a wait message, then posts or gets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Elements that are not FormField are skipped when the query is built.
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener {

    private final String method;
    private final String actionUrl;
    private final LicenseChecker connection;

    public FormSubmitListener(LicenseChecker connection, String method, String actionUrl) {
        this.connection = connection;
        this.method = method;
        this.actionUrl = actionUrl;
    }

    public final void commandAction(Command command, Item item) {
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object el = elementAt(i);
            if (el instanceof FormField) {
                FormField child = (FormField) el;
                LicenseChecker.appendParam(data, child.getName(), child.getValue());
            }
        }
        ((Form) connection).deleteAll();
        ((Form) connection).append("Please wait.");
        // Matching ignores case, so "POST" also posts; a null or any other method sends a GET with
        // the params after '?'.
        if (method != null && method.toLowerCase().equals("post")) {
            connection.requestPost(actionUrl, data.toString());
        } else {
            connection.requestGet(new StringBuffer().append(actionUrl).append("?").append(data.toString()).toString());
        }
    }
}
