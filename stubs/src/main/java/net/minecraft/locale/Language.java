// Stand-in for Minecraft 1.20.1's Language: the translation table, read from every mod's en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Language {
    /**
     * The game keeps this in a volatile field that inject replaces when the client loads its
     * languages; this stub fixes it when the class loads and has no inject.
     */
    private static final Language instance = fromMap(loadDefault());

    public static Language m_128107_() {
        return instance;
    }

    public static Language fromMap(Map<String, String> translations) {
        return new Language() {
            public String m_118919_(String key, String fallback) {
                return translations.getOrDefault(key, fallback);
            }

            public boolean m_6722_(String key) {
                return translations.containsKey(key);
            }
        };
    }

    // Merges assets/minecraft/lang/en_us.json, then assets/<id>/lang/en_us.json of every META-INF/mods.toml's mod id.
    private static Map<String, String> loadDefault() {
        Map<String, String> table = new HashMap<>();
        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Pattern modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
            StringBuilder ids = new StringBuilder("modId=\"minecraft\"");
            for (URL toml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                try (InputStream in = toml.openStream()) {
                    ids.append('\n').append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            for (Matcher m = modId.matcher(ids); m.find(); ) {
                for (URL lang : Collections.list(loader.getResources("assets/" + m.group(1) + "/lang/en_us.json"))) {
                    try (InputStreamReader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                        if (entries != null) table.putAll(entries);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return table;
    }

    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    public abstract String m_118919_(String key, String fallback);

    public abstract boolean m_6722_(String key);
}
