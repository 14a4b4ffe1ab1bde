package net.minecraft;

/** Stand-in for Minecraft's KeyBinding (class_304): counts the presses of its key. */
public class class_304 {
    private final String translationKey;
    private final int code;
    private final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** True once for each press not yet taken. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** The host's part: a press of this binding's key while no screen is open. */
    public void press() {
        timesPressed++;
    }

    public int getCode() {
        return code;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public class_11900 getCategory() {
        return category;
    }

    /** KeyBinding.Category: named by an id. */
    public record class_11900(class_2960 id) {

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }

        public String getTranslationKey() {
            return "key.category." + id.namespace() + "." + id.path();
        }
    }
}
