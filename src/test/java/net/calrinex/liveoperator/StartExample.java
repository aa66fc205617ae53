/*
 * main runs the single test through JUnitCore so that Robolectric builds its sandbox and the exit
 * status reports the outcome. launch starts the launcher activity, settles the main looper, prints
 * the settings and each shown text, then writes the picture. The picture walks the view tree depth
 * first: paint draws each visible view's background at its absolute position, passes text views to
 * paintText and recurses into groups under a clip. color reduces a drawable to one fill colour or
 * to null, which every caller treats as no fill.
 */
package net.calrinex.liveoperator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's example (run by ./start, not a test): in the app's host, Robolectric, it launches
 * the manifest's launcher activity, as a phone's launcher would, with the settings the start command
 * gives (liveoperator.server.url / liveoperator.sso.url pointing at the stub server), saves a picture of
 * the first screen (liveoperator.screenshot, default target/start-screenshot.png) and prints its texts.
 * Robolectric's native graphics are not built for every machine (none for Linux on Arm), so the picture
 * is drawn from the laid-out views with Java's own 2D graphics: backgrounds, boxes and texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

    /**
     * Picture pixels per view unit: a 360 by 640 root yields a 720 by 1280 image, while all
     * drawing stays in view units.
     */
    private static final int SCALE = 2;

    /**
     * Each failure's stack trace goes to standard error; the exit code is 0 only for a successful
     * run.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The intent is null when no activity declares the launcher category.
        if (launch == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume to visible; idling the main
        // looper afterwards runs work those callbacks posted, so the screen is settled before it
        // is read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("server: " + System.getProperty("liveoperator.server.url", "(default)")
                + "  sso: " + System.getProperty("liveoperator.sso.url", "(default)"));
        System.out.println("screen: " + type.getName() + " (" + root.getWidth() + "x" + root.getHeight() + " dp)");
        printTexts(root, "  ");

        File file = new File(System.getProperty("liveoperator.screenshot", "target/start-screenshot.png"));
        // A bare file name has no parent, so mkdirs is skipped for it.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(picture(root), "png", file);
        System.out.println("screenshot: " + file.getPath());
    }

    /** Each shown text view: its kind, id and text (or its hint when it is empty). */
    private static void printTexts(View view, String indent) {
        // isShown also checks every ancestor, so a hidden group ends the walk for its whole
        // subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = shownText(text);
            // Views without an id (View.NO_ID is -1) print only their class name.
            String line = view.getClass().getSimpleName() + (view.getId() > 0 ? " " + idName(view) : "") + ": ";
            if (!shown.isEmpty()) {
                System.out.println(indent + line + "\"" + shown + "\"");
            } else if (text.getHint() != null) {
                System.out.println(indent + line + "(hint) \"" + text.getHint() + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The same indent is passed down, so the listing is flat, not nested.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View view) {
        try {
            // Ids missing from the resource table make getResourceEntryName throw
            // Resources.NotFoundException, a RuntimeException; the hex id is printed instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    /** The text as the view shows it (e.g. a button's capitals), passwords as dots. */
    private static String shownText(TextView view) {
        CharSequence text = view.getText();
        if (view.getTransformationMethod() != null) {
            text = view.getTransformationMethod().getTransformation(text, view);
        }
        return text == null ? "" : text.toString();
    }

    // ---------------------------------------------------------------- the picture

    private static BufferedImage picture(View root) {
        // Headless mode lets Java 2D draw off-screen without a display; it is set before the first
        // Graphics2D is made.
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(root.getWidth() * SCALE, root.getHeight() * SCALE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(SCALE, SCALE);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, root.getWidth(), root.getHeight());
        // The root starts at 0,0, and its own width serves as the parent width used when centring
        // text.
        paint(root, g, 0, 0, root.getWidth());
        g.dispose();
        return image;
    }

    private static void paint(View view, Graphics2D g, int parentX, int parentY, int parentWidth) {
        // Invisible, gone or fully transparent views are skipped together with their children;
        // partial alpha is not applied.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        // x and y are absolute: the parent's absolute position, already shifted by its scroll,
        // plus this view's offset within it.
        int x = parentX + view.getLeft();
        int y = parentY + view.getTop();
        int w = view.getWidth();
        int h = view.getHeight();
        Color background = color(view.getBackground());
        if (background != null) {
            g.setColor(background);
            if (view.getBackground() instanceof GradientDrawable || view instanceof android.widget.Button) {
                g.fillRoundRect(x, y, w, h, 8, 8);
            } else {
                g.fillRect(x, y, w, h);
            }
        }
        if (view instanceof TextView) {
            paintText((TextView) view, g, x, y, w, h, background, parentWidth);
        } else if (view instanceof ProgressBar) {
            g.setColor(new Color(0x00, 0x96, 0x88));
            g.setStroke(new BasicStroke(3f));
            // For a 48 by 48 bar d is 42, so the ring is inset 3 on each side; the arc starts at
            // twelve o'clock and sweeps 270 degrees counter-clockwise.
            int d = Math.min(w, h) - 6;
            g.drawArc(x + (w - d) / 2, y + (h - d) / 2, d, d, 90, 270);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Color fill = color(((ImageView) view).getDrawable());
            g.setColor(fill != null ? fill : new Color(0xDD, 0xDD, 0xDD));
            if (fill != null) {
                g.fillRect(x, y, w, h);
            } else {
                g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are clipped to the group's bounds, and the old clip is restored afterwards
            // so later siblings are not cut off.
            java.awt.Shape clip = g.getClip();
            g.clipRect(x, y, w, h);
            for (int i = 0; i < group.getChildCount(); i++) {
                // Subtracting the scroll shifts a scrolled group's children up or left; the
                // group's width becomes their parent width.
                paint(group.getChildAt(i), g, x - view.getScrollX(), y - view.getScrollY(), w);
            }
            g.setClip(clip);
        }
    }

    private static void paintText(TextView view, Graphics2D g, int x, int y, int w, int h, Color background, int parentWidth) {
        // CompoundButton extends Button, so check boxes and switches are kept out of the button
        // box and drawn as squares below.
        boolean button = view instanceof android.widget.Button && !(view instanceof CompoundButton);
        if (button && background == null) {
            g.setColor(new Color(0xD6, 0xD6, 0xD6));
            g.fillRoundRect(x + 4, y + 6, w - 8, h - 12, 6, 6);
        }
        if (view instanceof EditText) {
            g.setColor(new Color(0x75, 0x75, 0x75));
            g.drawLine(x + 4, y + h - 10, x + w - 4, y + h - 10);
        }
        if (view instanceof CompoundButton) {
            // The 16-unit square sits 8 units inside the left padding, is centred vertically and
            // is filled when checked.
            int box = 16;
            int bx = x + view.getPaddingLeft() + 8;
            int by = y + (h - box) / 2;
            g.setColor(new Color(0x60, 0x60, 0x60));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(bx, by, box, box, 3, 3);
            if (((CompoundButton) view).isChecked()) {
                g.fillRoundRect(bx, by, box, box, 3, 3);
            }
        }
        String text = shownText(view);
        int color = view.getCurrentTextColor();
        if (text.isEmpty() && view.getHint() != null) {
            text = view.getHint().toString();
            color = view.getCurrentHintTextColor();
        }
        if (text.isEmpty()) {
            return;
        }
        boolean bold = view.getTypeface() != null && view.getTypeface().isBold();
        // The font size is the view's text size in pixels, rounded and at least 1.
        g.setFont(new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, Math.max(1, Math.round(view.getTextSize()))));
        g.setColor(new Color(color, true));
        FontMetrics metrics = g.getFontMetrics();
        // left and room leave out padding and compound drawables, so text starts where the view
        // draws it.
        int left = x + view.getCompoundPaddingLeft();
        int room = w - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        // Text is drawn on one line: newlines become spaces and nothing wraps.
        String line = text.replace('\n', ' ');
        int width = metrics.stringWidth(line);
        int horizontal = view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        int tx;
        // Text that fits is centred only under horizontal centre gravity: room 200 and width 120
        // put it 40 units in. Text that is too wide is centred on the view only when the view's
        // centre lies within 2 units of its parent's, since x - getLeft is the parent's position;
        // otherwise it runs past the right edge.
        if (width <= room) {
            tx = horizontal == Gravity.CENTER_HORIZONTAL ? left + (room - width) / 2 : left;
        } else if (Math.abs((x + w / 2) - (x - view.getLeft() + parentWidth / 2)) <= 2) {
            tx = x + w / 2 - width / 2; // a view centred in its parent: keep the text centred
        } else {
            tx = left;
        }
        // Centres the ascent-minus-descent band: h 48, ascent 14, descent 4 puts the baseline at y
        // + 29.
        int ty = y + (h + metrics.getAscent() - metrics.getDescent()) / 2;
        g.drawString(line, tx, ty);
    }

    /** The colour a drawable fills with, when it is a plain colour or a shape; else null. */
    private static Color color(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            int c = ((ColorDrawable) drawable).getColor();
            // Alpha 0 counts as no fill, so nothing is painted.
            return (c >>> 24) == 0 ? null : new Color(c, true);
        }
        // A shape without a solid colour list falls through to null.
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            int c = ((GradientDrawable) drawable).getColor().getDefaultColor();
            return (c >>> 24) == 0 ? null : new Color(c, true);
        }
        if (drawable instanceof DrawableContainer) {
            // A container yields its current child; one whose current drawable is itself yields
            // null instead of recursing forever.
            return color(drawable.getCurrent() == drawable ? null : drawable.getCurrent());
        }
        if (drawable instanceof InsetDrawable) {
            return color(((InsetDrawable) drawable).getDrawable());
        }
        if (drawable instanceof LayerDrawable && ((LayerDrawable) drawable).getNumberOfLayers() > 0) {
            // Only the bottom layer decides the colour.
            return color(((LayerDrawable) drawable).getDrawable(0));
        }
        return null;
    }
}
