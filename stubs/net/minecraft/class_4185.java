/*
 * A built button runs its press action on a click and draws as one labeled entry, and the
 * builder's size defaults to 150 by 20 as in Minecraft.
 */
package net.minecraft;

/** Stand-in for Minecraft's ButtonWidget (class_4185): a click inside it runs its press action. */
public class class_4185 extends StandInWidget {
    private class_2561 message;
    private final class_4241 onPress;

    private class_4185(class_2561 message, class_4241 onPress, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.message = message;
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    @Override
    public void onClick() {
        onPress.method_25306(this);
    }

    @Override
    public void render(class_332 context) {
        context.drawWidget("button", message.toString(), x, y, width, height, method_25370());
    }

    /** ButtonWidget.PressAction */
    public interface class_4241 {
        void method_25306(class_4185 button);
    }

    /** ButtonWidget.Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message, onPress, x, y, width, height);
        }
    }
}
