package com.norbera.common;

import com.norbera.host.Host;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** For the network tests: the app logged in through its own login page, and another attendee's device. */
public final class Attendees {
    private Attendees() {
    }

    /** Starts the app on the login page, logs in as user and comes back to the main screen. */
    public static Host login(String user, String pass) {
        Host host = new Host(null);
        // Opens straight on the login page through the URN extra.
        host.start(host.launcherIntent().putExtra("urn", "urn:norbera:all:webview:link:login_login.html"));
        host.run(12000);
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:ep_up_login\",\"username\":\"" + user
                + "\",\"password\":\"" + pass + "\"}");
        // Back leaves the login page for the main screen.
        host.touch("back");
        return host;
    }

    /** Another device of user: logs in to the stand-in server and syncs items (JSON); the server's reply. */
    public static String sync(String user, String pass, String items) throws IOException {
        // Reads userid and session from the login reply. find() is not checked, so a failed login
        // makes group() throw IllegalStateException.
        Matcher login = Pattern.compile("\"userid\":\"(\\w+)\",\"session\":\"(\\w+)\"")
                .matcher(post("action=login&username=" + user + "&password=" + pass));
        login.find();
        // The items are JSON, so they are URL-encoded to fit into the form body.
        return post("action=sync&mode=disc&since=0&userid=" + login.group(1) + "&session=" + login.group(2)
                + "&items=" + URLEncoder.encode(items, "UTF-8"));
    }

    /** The message row that user's other device sends to the attendee toId. */
    public static String message(String toId, long idx, String text) {
        // idx is used both as the row's index and as its timestamp.
        return "[{\"table\":\"message\",\"type\":\"to\",\"tid\":\"" + toId + "\",\"idx\":\"" + idx + "\",\"val\":\""
                + text + "\",\"perm\":\"priv\",\"oper\":\"store\",\"ts\":\"" + idx + "\"}]";
    }

    private static String post(String fields) throws IOException {
        // uid other-device makes the server see a device other than the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8888/userprofile/api.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("confid=aps18&interface=userprofile&uid=other-device&" + fields)
                .getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
