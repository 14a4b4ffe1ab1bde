/*
 * Shows a preview panel for the image at a file path, with buttons and the scroll wheel changing a
 * zoom factor and mouse drags panning it. The setup method adds the buttons and then calls
 * loadImage, which fits the image's size into the window and sets imageLoaded. method_25394 then
 * draws a grey rectangle of that size times zoom, shifted by the pan offsets, with size and zoom
 * labels, or an error text if loading failed. Pressing any mouse button starts a drag, moving the
 * mouse adds to the pan offsets, and releasing ends the drag.
 */
package com.ixdevio.mod.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Image preview screen with zoom and pan controls.
 */
public class ImagePreviewScreen extends class_437 {

    private static final String DEVELOPER = "Developed by Nexa - Nexa Crew";
    
    private static final int BG_COLOR = 0xCC1A1A2E;
    private static final int ACCENT_COLOR = 0xFFE94560;
    private static final int TEXT_COLOR = 0xFFEAEAEA;

    private String filePath;
    private boolean imageLoaded = false;
    /**
     * Multiplies the fitted imageWidth and imageHeight at draw time, so zooming never needs the
     * image to be read again.
     */
    private float zoom = 1.0f;
    /**
     * Pan offsets in pixels, added to imageX and imageY; they stay doubles so that sub-pixel drag
     * deltas add up.
     */
    private double scrollX = 0;
    private double scrollY = 0;
    private boolean dragging = false;
    private int lastMouseX;
    private int lastMouseY;
    /**
     * Top-left corner and size of the image fitted at zoom 1, set only by loadImage.
     */
    private int imageX;
    private int imageY;
    private int imageWidth;
    private int imageHeight;

    public ImagePreviewScreen(class_2561 title, String filePath) {
        super(title);
        this.filePath = filePath;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        
        int btnWidth = 80;
        int btnHeight = 20;
        // field_22789 and field_22790 are used here as the screen's horizontal and vertical
        // extents; the Close button sits 30 pixels above the bottom edge.
        int btnY = this.field_22790 - 30;
        
        // Close button
        class_4185 closeBtn = class_4185.method_46430(class_2561.method_43470("Close"), btn -> this.method_25419())
            .method_46434(this.field_22789 / 2 - 40, btnY, btnWidth, btnHeight)
            .method_46431();
        // x of field_22789 / 2 - 40 centres the 80-wide button.
        this.method_37063(closeBtn);
        
        // Zoom in button
        class_4185 zoomInBtn = class_4185.method_46430(class_2561.method_43470("+"), btn -> zoomIn())
            .method_46434(20, this.field_22790 / 2 - 10, 20, 20)
            .method_46431();
        this.method_37063(zoomInBtn);
        
        // Zoom out button
        class_4185 zoomOutBtn = class_4185.method_46430(class_2561.method_43470("-"), btn -> zoomOut())
            .method_46434(20, this.field_22790 / 2 + 15, 20, 20)
            .method_46431();
        this.method_37063(zoomOutBtn);

        // Load the image
        loadImage();
    }

    /**
     * Load the image from the file path and calculate display dimensions
     */
    private void loadImage() {
        // A missing file, an unreadable format or an IOException each leaves imageLoaded false, so
        // the error text is drawn instead.
        try {
            File file = new File(filePath);
            if (!file.exists()) return;

            BufferedImage original = ImageIO.read(file);
            // ImageIO.read returns null when no installed reader accepts the file.
            if (original == null) return;

            // Calculate initial dimensions to fit in window
            int maxWidth = this.field_22789 - 100;
            int maxHeight = this.field_22790 - 100;

            float scaleX = (float) maxWidth / original.getWidth();
            float scaleY = (float) maxHeight / original.getHeight();
            // Taking the smaller ratio fits both sides and can scale small images up. Example: a
            // 400x300 screen gives a 300x200 box; a 600x200 image gives ratios 0.5 and 1.0, so
            // 300x100, placed at (50, 100).
            float initialScale = Math.min(scaleX, scaleY);

            imageWidth = (int)(original.getWidth() * initialScale);
            imageHeight = (int)(original.getHeight() * initialScale);
            // Each load starts again at 100% zoom.
            zoom = 1.0f;
            imageX = (this.field_22789 - imageWidth) / 2;
            imageY = (this.field_22790 - imageHeight) / 2;
            imageLoaded = true;
            
            System.out.println("[Nexa Mod] Image loaded for preview by Nexa - Nexa Crew: " + filePath);
        } catch (IOException e) {
            System.err.println("[Nexa Mod] Failed to load image: " + e.getMessage());
        }
    }

    private void zoomIn() {
        // Each step multiplies by 1.2, up to 5.0. From 1.0 it takes nine steps, since 1.2^9 is
        // about 5.16 and is clamped to 5.0.
        zoom = Math.min(zoom * 1.2f, 5.0f);
    }

    private void zoomOut() {
        // The lower limit is 0.2, that is 20%.
        zoom = Math.max(zoom / 1.2f, 0.2f);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.renderBackground(context);
        this.renderHeader(context);

        if (imageLoaded) {
            // Zoom grows the rectangle from its top-left corner, since displayX ignores zoom.
            // Example: width 300 at zoom 1.2 becomes 360, all of it added to the right.
            int displayWidth = (int)(imageWidth * zoom);
            int displayHeight = (int)(imageHeight * zoom);
            // The cast truncates toward zero, so a pan of -0.6 draws as 0.
            int displayX = imageX + (int) scrollX;
            int displayY = imageY + (int) scrollY;
            
            // Draw image placeholder
            context.method_25294(displayX, displayY, displayX + displayWidth, displayY + displayHeight, 0xFF333333);
            
            // Draw size label
            String sizeLabel = displayWidth + "x" + displayHeight;
            context.method_51433(this.field_22793, sizeLabel, displayX + 2, displayY + 2, TEXT_COLOR, false);
            
            // Draw zoom info
            String zoomText = String.format("Zoom: %.0f%%", zoom * 100);
            context.method_51433(this.field_22793, zoomText, 20, this.field_22790 / 2 - 40, TEXT_COLOR, false);
        } else {
            String errorText = "Failed to load image";
            context.method_51433(this.field_22793, errorText, this.field_22789 / 2 - this.field_22793.method_1727(errorText) / 2,
                this.field_22790 / 2, ACCENT_COLOR, false);
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderBackground(class_332 context) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, BG_COLOR);
    }

    private void renderHeader(class_332 context) {
        context.method_25294(0, 0, this.field_22789, 30, 0xCC0F3460);
        String header = "Image Preview - Nexa Mod";
        context.method_51433(this.field_22793, header,
            this.field_22789 / 2 - this.field_22793.method_1727(header) / 2, 10, ACCENT_COLOR, false);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (dragging) {
            // Deltas add up with their fractions, so several moves under one pixel (for example
            // 0.6) still pan.
            scrollX += deltaX;
            scrollY += deltaY;
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Any press starts a drag, including one that lands on a button.
        dragging = true;
        lastMouseX = (int) click.comp_4798();
        lastMouseY = (int) click.comp_4799();
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        dragging = false;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A scroll with no vertical part (verticalAmount 0) leaves the zoom; returning true always
        // consumes the scroll.
        if (verticalAmount > 0) {
            zoomIn();
        } else if (verticalAmount < 0) {
            zoomOut();
        }
        return true;
    }

    public boolean method_25421() {
        return false;
    }
}
