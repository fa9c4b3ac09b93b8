// Stand-in for the gprinter SDK's EscCommand (not served by any registry): only what the app uses.
package com.gprinter.command;

public class EscCommand {

    public enum ENABLE {
        ON("ON");

        private final String value;

        ENABLE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
