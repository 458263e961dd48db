package payment.lib;

/** The payment library's log tag. */
public final class Logger {
    public final String tag;

    Logger(String tag) {
        this.tag = tag;
    }
}
