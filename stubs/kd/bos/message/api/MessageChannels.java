// Stand-in for the platform's MessageChannels: the delivery channels and their codes.
package kd.bos.message.api;

public enum MessageChannels {
    EMAIL("email"), SMS("sms"), MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
