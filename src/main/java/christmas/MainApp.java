/*
 * A MIDP MIDlet plays a short animation cut from one sprite sheet, with a caption under the
 * picture. A Timer fires every 800 ms after a 600 ms delay; each tick requests a repaint and moves
 * oFrameSeq forward under oSyncLock. The sequence starts at -1, which shows the logo screen; the
 * first tick loads the sheet and resets the sequence to 0. paint then cuts each tile of the
 * current frame from the sheet into its own image and draws it relative to a centering origin
 * taken once from the first tile drawn.
 */
package christmas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 从一张拼合的图片中截取图块，逐帧播放动画并显示对话字符。
 */
public class MainApp extends MIDlet implements CommandListener {

	// 文件所在路径
	private final String oPathString = "/christmas/";

	// 保存去除图像的空白后，以该组图像中心相对中心点的位置
	private int basicX = 0;
	private int basicY = 0;
	// 保存是否取得了基准点
	private boolean isHasGetBasicXY = false;

	// 是否处于显示加载进度阶段
	private boolean oShowProgress = false;

	// 保存图像是否加载完毕
	private boolean imageHasLoaded = false;

	// 播放间隔
	final private int oInterval = 800;
	// 画面尺寸
	private int oWidth = 240;
	/**
	 * These defaults hold only until the constructor replaces both with the canvas size.
	 */
	private int oHeight = 192;
	// 保存图形的起始点
	private int wholeX = 0;
	private int wholeY = 0;
	// 对话字符串显示的位置
	private int oFontX = 0;
	private int oFontY = 0;
	// 循环变量
	private int oLoop = 0;

	// 保存帧序列，负数表示图像信息未加载。
	private int oFrameSeq = 0;
	/*
	 * 格式：一个4维数组 第1维为动画组 第2维保存着帧,共8帧 第3维保存着该帧内的图块 第4维表示图块的数据
	 */
	private int[][][][] oPictures = {
			// 第0组动画
			{// 0
					{ { 0, 0, 151, 0, 240, 200 } },//
					// 1
					{ { 57, 96, 104, 97, 46, 102 } },//
					// 2
					{ { 177, 83, 55, 83, 48, 116 } },//
					// 3
					new int[0][0], //
					// 4
					{ { 133, 92, 393, 1, 46, 107 } },//
					// 5
					{ { 118, 174, 97, 10, 29, 25 } }, //
					// 6
					{ { 93, 25, 0, 25, 54, 174 } },//
					// 7
					{ { 116, 19, 63, 5, 32, 31 }, //
					{ 152, 20, 56, 31, 6, 11 },//
					{ 160, 29, 129, 14, 20, 21 },//
					{ 183, 28, 56, 63, 13, 19 },//
					{ 198, 33, 56, 44, 13, 16 },//
					{ 22, 20, 71, 37, 79, 45 },//
					{ 58, 13, 104, 83, 10, 13 },//
					{ 71, 13, 126, 83, 11, 13 },//
					{ 84, 13, 139, 83, 11, 13 },//
					{ 98, 13, 115, 83, 10, 13 } }//
			},// 第0组动画
	};

	// 帧总数
	private int frameLen = 0;
	// 每帧的对话字符串
	private String[] oDialog = { " ", "", "", "", "", "", "", "" };

	// 定时器控制
	private Timer oTimer; // 定时器类
	private AniTimerTask oTask = null; // 用来实现的任务类

	// The display Canvas
	private AniCanvas oAniCanvas;

	/**
	 * Guards oFrameSeq, which the timer thread writes and paint reads.
	 */
	private Object oSyncLock = new Object();

	// 完成图像填充和字符绘制
	static class AniCanvas extends Canvas {

		// 外部的MIDlet
		private MainApp outer;
		private Font oFont; // 对话字符所用字体

		public AniCanvas(MainApp _outer) {
			super();
			outer = _outer;
			oFont = Font.getDefaultFont();
		}

		/**
		 * Places the loading notice at one thirty-second of the width and three quarters of the
		 * height; on a 240×320 screen that is (7, 240).
		 */
		public void drawCurtain(Graphics g) {
			String tInfor = "正在载入,请稍候...";
			g.setColor(0xFFFFFF);
			g.fillRect(outer.oWidth >> 5, outer.oHeight - (outer.oHeight >> 2),
					oFont.stringWidth(tInfor), oFont.getHeight());
			g.setColor(0);
			g.drawString(tInfor, outer.oWidth >> 5, outer.oHeight
					- (outer.oHeight >> 2), Graphics.TOP | Graphics.LEFT);
		}

		// 把一片图像块绘制到内存中
		private synchronized Image drawOneImage(int[] imageInfo) {

			// Each tile record is {destX, destY, srcX, srcY, w, h}. This sets outer.wholeX and
			// wholeY as a side effect, and paint reads them right after the call. On an exception
			// the message is shown and the image made so far is returned, or null if none was
			// made.
			int x = 0, y = 0, w = 0, h = 0;
			Image image = null;

			try {
				// 取得图片的偏移量,自身大小,和小图相对大图的偏移量
				outer.wholeX = imageInfo[0];
				outer.wholeY = imageInfo[1];
				x = imageInfo[2];
				y = imageInfo[3];
				w = imageInfo[4];
				h = imageInfo[5];
				// The centering origin comes from the first tile ever drawn, frame 0's 240×200
				// tile. On a 240×320 screen with a 16-pixel font, basicY = (320-200-16)>>1 = 52,
				// basicX = 0 and oFontY = 252.
				if (!outer.isHasGetBasicXY) {
					// 保存挖走空白的图相对中心的位置
					outer.basicY = (outer.oHeight - h - oFont.getHeight()) >> 1;
					outer.basicX = (outer.oWidth - w) >> 1;

					// 保存播放漫画时的字符就位行，
					outer.oFontY = outer.basicY + h;
					outer.isHasGetBasicXY = true;
				}

				image = Image.createImage(w, h);
				// 创建画笔,取得图片所画的画布
				Graphics g = image.getGraphics();
				// 把大图的对应部分画到画布上
				g.drawImage(outer.oImage, -x, -y, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				String msg = "error while drawimge or drawstring. "
						+ e.getMessage();
				outer.showPrompts(msg);
			}
			return image;
		}

		// 显示内容
		public void paint(Graphics g) {
			// 处于加载文件内容阶段,显示进度,完成后,强行刷新界面
			if (outer.oShowProgress) {
				// While loading, paint shows only the notice. Once loading is done, one paint
				// clears the screen and then turns this phase off.
				drawCurtain(g);
				if (!outer.imageHasLoaded)
					return;
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, outer.oWidth, outer.oHeight);
				g.setColor(0);
				outer.oShowProgress = false;
			}

			Image image;
			synchronized (outer.oSyncLock) {
				// 帧序列为负时显示标志画面，否则绘制当前帧
				if (outer.oFrameSeq < 0) {
					outer.ShowLogo(g);
					return;
				} else if (outer.oFrameSeq < outer.frameLen) {
					// 当前帧内共有多少块
					int curFrameLen = outer.oPictures[0][outer.oFrameSeq].length;
					// 逐块绘制当前帧
					for (int i = 0; i < curFrameLen; i++) {
						image = drawOneImage(outer.oPictures[0][outer.oFrameSeq][i]);
						if (image != null)
							g.drawImage(image, outer.basicX + outer.wholeX,
									outer.basicY + outer.wholeY, Graphics.TOP
											| Graphics.LEFT);
					}

					// Only a non-empty caption redraws the text strip; frame 0's single space
					// blanks it, and the empty captions leave it alone.
					if (outer.oDialog[outer.oFrameSeq].length() != 0) {
						// 画后一行字
						g.setColor(0xFFFFFF);
						g.fillRect(0, outer.oFontY, outer.oWidth, oFont
								.getHeight());
						g.setColor(0);
						// 字符居中
						outer.oFontX = (outer.oWidth - oFont
								.stringWidth(outer.oDialog[outer.oFrameSeq])) >> 1;
						g.drawString(outer.oDialog[outer.oFrameSeq],
								outer.oFontX, outer.oFontY, Graphics.TOP
										| Graphics.LEFT);
					}
				}
			}
		}
	}

	/** 要显示的图像数据 */
	private Image oImage;

	/** 加载图像数据 */
	private void LoadImage() {

		// 文件名称
		String tFilename = "picture.png";

		// Runs on the timer thread while it holds oSyncLock. The 50 ms sleep gives the repaint
		// time to show the notice before the blocking load.
		try {
			// 加载数据,准需加载文件
			oShowProgress = true;
			oAniCanvas.repaint();
			{
				Thread.currentThread().sleep(50); // 暂停一下,好让出cpu给其他线程,
													// 这样能刷新屏幕
			}

			oImage = Image.createImage(oPathString + tFilename);
		} catch (Exception e0) {
			showPrompts(e0.getMessage());
		}
		// 完成加载,通知刷新屏幕
		imageHasLoaded = true;
		oAniCanvas.repaint();
	}

	/**
	 * Loads both logo images again on every call.
	 */
	private void ShowLogo(Graphics g) {
		try {

			Image oAnykaImage = Image
					.createImage(oPathString + "anyka.png");
			Image oLogoImage = Image
					.createImage(oPathString + "logo.png");

			g.drawString("技术提供：", 0, 10,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(oAnykaImage, 110, 36, Graphics.TOP | Graphics.LEFT);

			g.drawString("内容提供：", 0, 80,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(oLogoImage, 110, 106, Graphics.TOP | Graphics.LEFT);

		} catch (Exception e0) {
			showPrompts(e0.getMessage());
		}

	}

	static class AniTimerTask extends TimerTask {
		private MainApp outer;

		AniTimerTask(MainApp _outer) {
			outer = _outer;
		}

		public AniCanvas oCanvas; // 进行画图的

		// 定时器到时
		public void run() {
			// 面板更新
			oCanvas.repaint();

			synchronized (outer.oSyncLock) {
				// The first tick after start finds -1, loads the sheet and starts the animation at
				// frame 0.
				if (outer.oFrameSeq < 0) {
					outer.LoadImage();
					outer.oLoop = 0;
					outer.oFrameSeq = 0;
					return;
				}
				outer.oFrameSeq++;
				// With 8 frames, the sequence runs from 0 to 12. Frames 8 to 12 draw nothing new,
				// which holds the last picture for five ticks (about 4 s) before the loop
				// restarts.
				if (outer.oFrameSeq >= outer.frameLen + 5)
					outer.oFrameSeq = 0;
			}
		}
	}

	// 构造函数
	public MainApp() {
		super();

		/** 每次重新进入程序是从开始开始 */
		oLoop = 0;

		// 显示初始动画画面
		oFrameSeq = -1;

		// 创建AniCanvas对象
		oAniCanvas = new AniCanvas(this);

		// 添加退出命令
		oAniCanvas.addCommand(new Command("退出", Command.SCREEN, 1));
		oAniCanvas.setCommandListener(this);

		// 创建定时器控制
		oTimer = new Timer(); // 创建新的定时器对象
		oTask = new AniTimerTask(this); // 创建任务类
		oTask.oCanvas = oAniCanvas;
		// The canvas size is read after scheduling; the 600 ms delay comes before the first tick
		// uses it.
		oTimer.schedule(oTask, 600, oInterval); // 定时器的排程,经过600ms后,每隔特定的间隔时间到任务类run()里面

		// 变量初始化
		oWidth = oAniCanvas.getWidth();
		oHeight = oAniCanvas.getHeight();

		// Only animation group 0 is used, which gives 8 frames.
		frameLen = oPictures[0].length;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(oAniCanvas);
	}

	public void pauseApp() {
	}

	/**
	 * Stops the timer so no further ticks repaint or advance frames.
	 */
	public void destroyApp(boolean unconditional) {
		oTimer.cancel();
	}

	private void showPrompts(String msg) {
		// Exceptions without a message produce no alert.
		if (msg != null && msg.length() > 0) {
			Alert alert = new Alert("message", msg, null, AlertType.ALARM);
			alert.setTimeout(Alert.FOREVER);
			// When the alert is dismissed, the display goes back to the animation canvas.
			Display.getDisplay(this).setCurrent(alert, oAniCanvas);
		}
	}

	public void commandAction(Command c, Displayable d) {

		if (c.getLabel() == "退出") {
			Display.getDisplay(this).setCurrent(null);
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
