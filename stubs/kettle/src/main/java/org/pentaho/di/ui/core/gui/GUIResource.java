/* Stand-in for the Kettle class org.pentaho.di.ui.core.gui.GUIResource: only the members this project calls. */
package org.pentaho.di.ui.core.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Shared images of the host's user interface, made once per display and freed with it.
 */
public final class GUIResource {
    private static final int ICON_SIZE = 32;

    private static GUIResource instance;

    private final Display display;
    private final Image imageSpoon;

    private GUIResource(Display display) {
        this.display = display;
        this.imageSpoon = new Image(display, ICON_SIZE, ICON_SIZE);
        GC gc = new GC(imageSpoon);
        try {
            gc.setBackground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
            // A drawn circle, unlike Kettle, which loads the Spoon icon image.
            gc.fillOval(2, 2, ICON_SIZE - 4, ICON_SIZE - 4);
        } finally {
            gc.dispose();
        }
        display.disposeExec(imageSpoon::dispose);
    }

    /**
     * The resources of the current display (made on first use, on the UI thread).
     */
    public static synchronized GUIResource getInstance() {
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        if (instance == null || instance.display != display || display.isDisposed() || instance.imageSpoon.isDisposed()) {
            instance = new GUIResource(display);
        }
        return instance;
    }

    /**
     * The host program's icon, used on dialogs.
     */
    public Image getImageSpoon() {
        return imageSpoon;
    }
}
