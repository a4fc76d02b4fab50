/*
 * Stand-in for the OpenVPN for Android library's ConfigParser (README): reads OpenVPN config text,
 * one option a line with its arguments, '#' and ';' comments, and inline blocks such as <ca> ... </ca>.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    /** Each option's words; an inline block is its tag and its text. */
    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            List<String> words = Arrays.asList(line.split("\\s+"));
            String option = words.get(0);
            if (option.startsWith("<") && option.endsWith(">")) {
                option = option.substring(1, option.length() - 1);
                String end = "</" + option + ">";
                StringBuilder block = new StringBuilder();
                for (String inner = in.readLine(); inner == null || !inner.trim().equals(end); inner = in.readLine()) {
                    if (inner == null)
                        throw new ConfigParseError("No closing " + end + " found");
                    block.append(inner).append('\n');
                }
                words = Arrays.asList(option, block.toString());
            }
            // A repeated option keeps only its last line in this stub. The library's parser keeps
            // every one, so several remote lines give several connections.
            options.put(option, words);
        }
    }

    /** The profile of the parsed options; a config with no remote is an error. */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2)
            throw new ConfigParseError("No remote in config");
        List<String> proto = options.get("proto");
        VpnProfile profile = new VpnProfile();
        profile.mName = remote.get(1);
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.size() > 2 ? remote.get(2) : "1194";
        profile.mProto = remote.size() > 3 ? remote.get(3) : proto != null && proto.size() > 1 ? proto.get(1) : "udp";
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }
}
