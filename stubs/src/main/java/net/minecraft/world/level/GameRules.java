// Stand-in for Minecraft 1.20.1's GameRules: only the members this mod calls, doing the plain real thing.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46151_ = new Key<>("doLimitedCrafting", () -> new BooleanValue(false));
    private final Map<Key<?>, Value<?>> f_46144_ = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) f_46144_.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public static final class Key<T extends Value<T>> {
        private final String f_46326_;
        private final Supplier<T> factory;

        private Key(String id, Supplier<T> factory) {
            this.f_46326_ = id;
            this.factory = factory;
        }

        @Override
        public String toString() {
            return f_46326_;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean f_46219_;

        BooleanValue(boolean value) {
            this.f_46219_ = value;
        }

        public boolean m_46223_() {
            return f_46219_;
        }

        /**
         * The server is ignored here; the game's BooleanValue passes it on to the rule's change
         * callback.
         */
        public void m_46246_(boolean value, MinecraftServer server) {
            this.f_46219_ = value;
        }
    }
}
