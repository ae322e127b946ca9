/*
 * Runs the licence exchange on a form that also serves as a server-driven menu. showStartScreen or
 * showExitScreen puts up a wait message and sends a GET for License-Url plus the action name,
 * carrying the url-encoded appId. openLink and the link commands send later GETs or POSTs. Each
 * request stores the url and data in shared fields and starts a thread whose run does the HTTP
 * work, then hands the headers and body to loadMenu, either here or in a MenuCanvas. setAppId and
 * setMidlet must come first: showScreen encodes appId, and the granted and Exit paths call
 * wrapper.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The licence screen. It asks the server at the application property License-Url and shows its
 * answer: header fields become the menu, an image answer opens a MenuCanvas and any other answer
 * fills this form. Only a "License: granted" answer to the start screen starts the game.
 */
public final class LicenseChecker extends Form implements CommandListener, CommandSurface, Runnable {

    /**
     * Digits for the %XX escapes in appendParam, indexed by a byte's high and low four bits.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Used both for the Display and for reading the License-Url application property.
     */
    private final MIDlet midlet;
    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private WRAPPER wrapper;
    private String appId;
    /**
     * Set by showStartScreen and never cleared in this class, so from then on any answer with
     * License: granted restarts the game.
     */
    private boolean startScreen;
    /**
     * requestUrl and requestData pass from request to the thread's run; both are written and read
     * under this object's lock.
     */
    private String requestUrl;
    private String requestData;

    public LicenseChecker(MIDlet midlet) {
        // Starts with no title; loadMenu sets one from the Title header.
        super(null);
        this.midlet = midlet;
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setMidlet(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public final void showStartScreen() {
        startScreen = true;
        showScreen("start");
    }

    public final void showExitScreen() {
        showScreen("exit");
    }

    private void showScreen(String action) {
        deleteAll();
        append("Please wait.");
        Display.getDisplay(midlet).setCurrent(this);
        StringBuffer query = new StringBuffer();
        appendParam(query, "appId", appId);
        requestGet(midlet.getAppProperty("License-Url") + action + "?" + query.toString());
    }

    /**
     * Opens url with a GET when data is null or empty, else posts data to it.
     */
    public final void openLink(String url, String data) {
        if (data == null || data.length() == 0) {
            requestGet(url);
        } else {
            requestPost(url, data);
        }
    }

    public final void requestGet(String url) {
        request(url, null);
    }

    public final void requestPost(String url, String data) {
        request(url, data);
    }

    /**
     * Each call starts its own thread, and run copies both fields under the same lock before any
     * network work.
     */
    private synchronized void request(String url, String data) {
        requestUrl = url;
        requestData = data;
        new Thread(this).start();
    }

    public final void run() {
        String url;
        String data;
        synchronized (this) {
            url = requestUrl;
            data = requestData;
        }
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // A null data means GET: requestGet passes null, and openLink turns empty data into a
            // GET as well.
            if (data != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.openOutputStream();
                // The body is the UTF-8 bytes of data, in the name=value&... form that appendParam
                // builds.
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            // Headers are keyed by field name, and the loop ends at the first index that has no
            // field.
            Hashtable headers = new Hashtable();
            // Field 0 may be the status line, which has no key.
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                String key = connection.getHeaderFieldKey(i);
                if (key != null) {
                    headers.put(key, connection.getHeaderField(i));
                }
            }
            String contentType = connection.getType();
            // An answer without a type is treated as text and ends up on this form.
            if (contentType == null) {
                contentType = "";
            }
            in = connection.openInputStream();
            // The licence check comes before the type checks, so the body of a granted answer is
            // never shown.
            if (startScreen && "granted".equals(headers.get("License"))) {
                wrapper.restartApp();
            } else if (contentType.startsWith("image")) {
                // Image answers get a new MenuCanvas, and its commands come back to commandAction
                // here.
                MenuCanvas menu = new MenuCanvas(this);
                menu.setCommandListener(this);
                menu.loadMenu(headers, contentType, connection.getLength(), in);
                Display.getDisplay(midlet).setCurrent(menu);
            } else {
                loadMenu(headers, contentType, connection.getLength(), in);
                Display.getDisplay(midlet).setCurrent(this);
            }
        } catch (Exception e) {
            deleteAll();
            append(e.toString());
            Display.getDisplay(midlet).setCurrent(this);
        } finally {
            // The stream is closed before the connection, and errors while closing are ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // from CommandSurface
    public final void loadMenu(Hashtable data, String contentType, long contentSize, InputStream in) {
        // The form is rebuilt in a fixed order: the body as one block of text, then the link
        // items, then the fields and a Send button if an Action header came.
        deleteAll();
        setTitle((String) data.get("Title"));
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Reads 256 bytes at a time until read returns -1 (or 0). The whole body is then
            // decoded as UTF-8 in one step, so a multi-byte character split across two chunks
            // stays intact.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            append(new String(body.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            append(e.toString());
        }
        // As in MenuCanvas, the first missing Text/Uri pair ends the links.
        for (int i = 0; i < 10; i++) {
            String text = (String) data.get("Text" + i);
            String uri = (String) data.get("Uri" + i);
            if (text == null || uri == null) {
                break;
            }
            StringItem link = new StringItem(null, text, Item.HYPERLINK);
            link.setDefaultCommand(new Command(text, Command.ITEM, 1));
            // TargetN is optional: it is passed to the listener as is and may be null.
            link.setItemCommandListener(new LinkCommandListener(this, uri, (String) data.get("Target" + i)));
            append(link);
        }
        String action = (String) data.get("Action");
        if (action != null) {
            // The Method and Action headers go to the submit listener. The fields are named by
            // Field0, Field1 and so on in order, stopping at the first gap, with no upper limit.
            FormSubmitListener submit = new FormSubmitListener(this, (String) data.get("Method"), action);
            for (int i = 0; data.get("Field" + i) != null; i++) {
                FormField field = new FormField((String) data.get("Field" + i), "");
                submit.addElement(field);
                append(field);
            }
            StringItem send = new StringItem(null, "Send", Item.BUTTON);
            send.setDefaultCommand(new Command("Send", Command.ITEM, 1));
            send.setItemCommandListener(submit);
            append(send);
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    /**
     * A LinkCommand's target serves as openLink's data: a non-empty target is posted to the uri,
     * otherwise the uri is fetched with a GET.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            wrapper.exitApp();
        } else if (command instanceof LinkCommand) {
            LinkCommand link = (LinkCommand) command;
            openLink(link.getUri(), link.getTarget());
        }
    }

    /**
     * Appends name=value, with "&" before every pair but the first and the value URL-encoded as
     * UTF-8.
     */
    static void appendParam(StringBuffer data, String name, String value) {
        if (data.length() > 0) {
            data.append('&');
        }
        data.append(name).append('=');
        byte[] bytes;
        try {
            // Falls back to the platform's default encoding only if UTF-8 is not supported.
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking to 0-255 keeps the bytes of non-ASCII characters from being negative. For
            // example, a é gives the bytes 61 20 C3 A9, so the output is a+%C3%A9.
            int c = bytes[i] & 0xFF;
            // Letters, digits and - _ . * are kept as they are, and a space becomes +, as in
            // standard form encoding.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                data.append((char) c);
            } else if (c == ' ') {
                data.append('+');
            } else {
                data.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
    }

    /**
     * Returns the number in value, or defaultValue when value is null or not a number.
     */
    static int parseInt(String value, int defaultValue) {
        // A null value throws on trim and lands in the catch. Surrounding spaces are trimmed, so "
        // 42 " gives 42.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
