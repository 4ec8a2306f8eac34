/*
 * Starts MainApp headless in MicroEmulator and tests what its canvas paints by painting it into a
 * SIZE-square image and comparing pixels. The @BeforeClass step takes the credits picture, then
 * polls oFrameSeq while holding oSyncLock. It logs each change of value and keeps one picture per
 * value until frame 0 has come round twice. The tests all read this shared static state and run in
 * name order. test5 briefly alters a tile and raises an alert, and test6 ends the MIDlet, so both
 * must stay last.
 */
package christmas;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 在 MicroEmulator 中无界面启动 MainApp，把画布画进图像后检查像素。
 * The test sheet src/test/resources/christmas/picture.png has red = x & 0xFF, green = y and
 * blue = 0x40 + (x >> 8) at (x, y), so a painted pixel tells where it was cut from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainAppTest {

	/**
	 * FILL is a colour the MIDlet is not expected to paint, so any pixel still FILL was left
	 * untouched; SIZE is the side of every captured image.
	 */
	static final int FILL = 0xFFFF00FF, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, SIZE = 240;

	static MainApp midlet;
	static MainApp.AniCanvas canvas;
	/**
	 * The MIDlet's own oSyncLock object; the frame sequence is read and the canvas painted under
	 * it, so each picture belongs to the value read with it.
	 */
	static Object lock;
	static Field frameSeq;
	static boolean creditsInTime;
	static int[] credits;
	// 第一轮中每个帧序列值时画出的画面; the canvas painted at each oFrameSeq of the first cycle
	static int[][] shots = new int[13][];
	/**
	 * Sequence values in the order seen, with repeats in a row dropped; for example [-1, 0, 1, …,
	 * 12, 0].
	 */
	static List<Integer> seqs = new ArrayList<Integer>();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		long t0 = System.currentTimeMillis();
		// An in-memory record store, and the system class loader so the MIDlet's class is the one
		// this test casts to on the next line.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "christmas.MainApp" });
		midlet = (MainApp) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof MainApp.AniCanvas);
		canvas = (MainApp.AniCanvas) Display.getDisplay(midlet).getCurrent();
		// The credits screen is shown until the first tick, so this picture is only a credits
		// picture if it is taken in time.
		credits = shot(g -> canvas.paint(g));
		// The first tick comes 600 ms after the MIDlet was made, which is after t0.
		creditsInTime = System.currentTimeMillis() - t0 < 600;

		lock = field("oSyncLock");
		frameSeq = MainApp.class.getDeclaredField("oFrameSeq");
		frameSeq.setAccessible(true);
		long end = System.currentTimeMillis() + 60000;
		// Two zeros mean a whole cycle plus its wrap has been logged; polling every 10 ms could
		// miss a value shown for less time, which test4 would catch.
		while (Collections.frequency(seqs, 0) < 2 && System.currentTimeMillis() < end) {
			synchronized (lock) {
				int seq = frameSeq.getInt(midlet);
				if (seqs.isEmpty() || seq != seqs.get(seqs.size() - 1)) {
					seqs.add(seq);
					// -1 is the credits screen and gets no picture; each other value keeps only
					// its first picture.
					if (seq >= 0 && shots[seq] == null)
						shots[seq] = shot(g -> canvas.paint(g));
				}
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void test1CreditsScreen() {
		Assume.assumeTrue("the machine was too slow to paint before the first tick", creditsInTime);
		int fontHeight = Font.getDefaultFont().getHeight();
		// Two 120×40 white boxes at x 110, and no other white pixel anywhere on the screen.
		assertEquals(120 * 40, count(credits, 110, 36, 120, 40, WHITE));
		assertEquals(120 * 40, count(credits, 110, 106, 120, 40, WHITE));
		assertEquals(2 * 120 * 40, count(credits, 0, 0, SIZE, SIZE, WHITE));
		assertTrue(count(credits, 0, 10, 110, fontHeight, BLACK) > 0);
		assertTrue(count(credits, 0, 80, 110, fontHeight, BLACK) > 0);
	}

	@Test
	public void test2LoadingShowsCurtainThenFrameZero() {
		// Example: h = 240 gives y = 240 - 60 = 180, and the text starts at x = 240 >> 5 = 7.
		int w = canvas.getWidth(), h = canvas.getHeight(), y = h - (h >> 2);
		int[] curtain = shot(g -> canvas.drawCurtain(g));
		int fontHeight = Font.getDefaultFont().getHeight();
		int textWidth = Font.getDefaultFont().stringWidth("正在载入,请稍候...");
		// 字符背后是白底; the text stands on a white box of its own size
		assertTrue(count(curtain, w >> 5, y, textWidth, fontHeight, BLACK) > 0);
		assertEquals(0, count(curtain, w >> 5, y, textWidth, fontHeight, FILL));
		// 标志画面(-1)之后是第0帧; after the credits (-1, not seen on a slow machine) comes frame 0
		assertEquals(0, (int) seqs.get(seqs.lastIndexOf(-1) + 1));
		// 大图已加载，没有提示框; the sheet loaded, so no alert came up
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public void test3PlayingCutsEachTileAndDrawsTheDialogRow() throws Exception {
		int[][][] frames = ((int[][][][]) field("oPictures"))[0];
		int fontHeight = Font.getDefaultFont().getHeight();
		// 基准点只取一次，取自第一块; the base point is taken once, from the first tile
		int[] first = frames[0][0];
		// Each tile is {dx, dy, sx, sy, w, h}; with a 240-wide canvas and a first tile 100 wide,
		// baseX = 70.
		int baseX = (canvas.getWidth() - first[4]) >> 1;
		int baseY = (canvas.getHeight() - first[5] - fontHeight) >> 1;
		for (int seq = 0; seq < 8; seq++) {
			int[] expected = new int[SIZE * SIZE];
			Arrays.fill(expected, FILL);
			for (int[] t : frames[seq])
				for (int j = 0; j < t[5]; j++)
					for (int i = 0; i < t[4]; i++)
						put(expected, baseX + t[0] + i, baseY + t[1] + j, sheet(t[2] + i, t[3] + j));
			// 第3帧没有图块，只有第0帧的对话字符串不为空; frame 3 has no tiles, only frame 0 has a dialog string
			if (seq == 0)
				for (int j = 0; j < fontHeight; j++)
					for (int i = 0; i < canvas.getWidth(); i++)
						put(expected, i, baseY + first[5] + j, WHITE);
			// An exact match of every pixel, so tiles placed wrongly or cut from the wrong sheet
			// spot fail here.
			assertArrayEquals("frame " + seq, expected, shots[seq]);
		}
	}

	@Test
	public void test4FiveIdleTicksThenFrameZeroAgain() {
		// No value skipped or repeated: twelve ticks run in order, then the cycle returns to 0.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0), seqs.subList(seqs.indexOf(0), seqs.size()));
		for (int seq = 8; seq < 13; seq++)
			assertEquals("tick " + seq, SIZE * SIZE, count(shots[seq], 0, 0, SIZE, SIZE, FILL));
	}

	@Test
	public void test5ErrorPrompts() throws Exception {
		Display display = Display.getDisplay(midlet);
		Method showPrompts = MainApp.class.getDeclaredMethod("showPrompts", String.class);
		showPrompts.setAccessible(true);
		// Null and empty messages must not bring up an alert.
		showPrompts.invoke(midlet, (Object) null);
		showPrompts.invoke(midlet, "");
		assertSame(canvas, display.getCurrent());

		// 一块宽度为0的图块画不出来; a tile of width 0 fails to draw
		int[][][] frames = ((int[][][][]) field("oPictures"))[0];
		int[] tile = frames[1][0];
		int width = tile[4];
		tile[4] = 0;
		try {
			// Frame 1 comes round once per cycle, so this waits until a paint has happened during
			// frame 1.
			waitFor(() -> shotAt(1));
		} finally {
			// Restored whether or not the wait timed out, so later cycles draw frame 1 normally
			// again.
			tile[4] = width;
		}
		Alert alert = (Alert) display.getCurrent();
		assertEquals("message", alert.getTitle());
		assertTrue(alert.getString().startsWith("error while drawimge or drawstring. "));
		display.setCurrent(canvas);
		waitFor(() -> display.getCurrent() == canvas);
	}

	@Test
	public void test6ExitEndsTheMidlet() throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		// getCommands is not public on Displayable, so it is reached by reflection; the first
		// command is expected to be the exit one.
		Command exit = (Command) ((List<?>) getCommands.invoke(canvas)).get(0);
		assertEquals("退出", exit.getLabel());
		// The command is sent through the emulator's display access, as a key press on it would
		// be.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(exit, canvas);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	// 在帧序列为seq时画一次; paints once if the sequence is at seq
	static boolean shotAt(int seq) throws Exception {
		synchronized (lock) {
			// Checking and painting are done in one hold of the lock, so frame 1 cannot pass
			// between them.
			if (frameSeq.getInt(midlet) != seq)
				return false;
			shot(g -> canvas.paint(g));
			return true;
		}
	}

	static Object field(String name) throws Exception {
		Field f = MainApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Checks every 10 ms and fails with "timed out" after 60 seconds.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	// 在填满FILL色的图像上画，返回像素; paints on an image filled with FILL and returns its pixels
	static int[] shot(Consumer<Graphics> painter) {
		Image image = Image.createImage(SIZE, SIZE);
		Graphics g = image.getGraphics();
		g.setColor(FILL);
		g.fillRect(0, 0, SIZE, SIZE);
		// Black pen, so text drawn without its own colour shows as BLACK.
		g.setColor(BLACK);
		painter.accept(g);
		int[] rgb = new int[SIZE * SIZE];
		// Row-major, so pixel (x, y) is at index y * SIZE + x.
		image.getRGB(rgb, 0, SIZE, 0, 0, SIZE, SIZE);
		return rgb;
	}

	static void put(int[] shot, int x, int y, int rgb) {
		// Pixels off the image are dropped, which clips tiles just as painting does.
		if (x >= 0 && x < SIZE && y >= 0 && y < SIZE)
			shot[y * SIZE + x] = rgb;
	}

	static int sheet(int x, int y) {
		// The + is done before the | and shifts; x = 300, y = 5 gives 0xFF2C0541, and y must stay
		// below 256 to remain in green.
		return 0xFF000000 | (x & 0xFF) << 16 | y << 8 | 0x40 + (x >> 8);
	}

	static int count(int[] shot, int x, int y, int w, int h, int rgb) {
		int n = 0;
		// No bounds check: the rectangle must lie inside the image, since a row reaching past SIZE
		// runs into the next row.
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				n += shot[j * SIZE + i] == rgb ? 1 : 0;
		return n;
	}
}
