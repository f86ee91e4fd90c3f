// Stand-in for Minecraft 1.20.1's Language: the current translation table; the default one knows no keys (host can inject).
package net.minecraft.locale;

import java.util.Map;

public abstract class Language {
    private static volatile Language instance = fromMap(Map.of());

    public static Language m_128107_() {
        return instance;
    }

    public static void m_128114_(Language language) {
        instance = language;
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

    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    public abstract String m_118919_(String key, String fallback);

    public abstract boolean m_6722_(String key);
}
