// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) { this.text = text; }

    @Override
    public String toString() { return text; }
}
