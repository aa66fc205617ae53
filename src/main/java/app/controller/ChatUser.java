package app.controller;

/**
 * A nick and its kind. A peer address is nick@kind, kind being opr (an operator), host (an agent)
 * or user (a customer).
 */
public class ChatUser {

    private String nick;

    public ChatUser() {
        // A user with no nick yet; getNick returns null.
        this(null);
    }

    public ChatUser(String nick) {
        this.nick = nick;
    }

    public String getNick() {
        return nick;
    }

    /**
     * The part before '@'; the whole address when it has none.
     */
    public static String getRawNick(String address) {
        if (address == null) return null;
        int at = address.indexOf('@');
        // Only the first '@' splits: "a@b@host" gives nick "a" and kind "b@host", which is neither
        // host nor user.
        return (at < 0) ? address : address.substring(0, at);
    }

    public static boolean isHost(String address) {
        return "host".equals(getKind(address));
    }

    public static boolean isUser(String address) {
        return "user".equals(getKind(address));
    }

    private static String getKind(String address) {
        if (address == null) return null;
        int at = address.indexOf('@');
        // An address without '@' has no kind, so isHost and isUser are both false.
        return (at < 0) ? null : address.substring(at + 1);
    }
}
