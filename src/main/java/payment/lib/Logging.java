package payment.lib;

final class Logging {
    static final Logger logger = new Logger("payment.lib");
}
