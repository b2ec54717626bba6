package at.privatra.sdk.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the entries of one activity and writes them to the BluetoothLogger at dump().
 */
class DebugLog {

    private final String tag;
    private final String name;
    private final List<String> entries = new ArrayList<>();

    DebugLog(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    synchronized void addEntry(String entry) {
        entries.add(entry);
    }

    synchronized void dump() {
        BluetoothLogger.debug(tag, name + ": " + entries);
        entries.clear();
    }
}
