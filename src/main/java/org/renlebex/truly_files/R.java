package org.renlebex.truly_files;

public final class R {
    private R() {
    }
}
