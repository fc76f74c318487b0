/*
 * Shows one full-screen message overlay at a time over the world screen: show creates it, draw is
 * called every frame, and keyPressed routes keys to it. Each overlay fades in, displays, then
 * fades out through a ScreenTransition, and the world screen's subState is held at 2 while it
 * runs. Its mode decides how the text appears and what ends the display: script calls, a timer, a
 * palette fade, or a key after a scrolled panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionHelper
{
	private byte mode;//1立即显示，2点击显示，3飘字，4剧情

	private byte state;//0淡入，1显示，2淡出

	private ScreenTransition fade;

    private byte savedMode;

    /**
     * Twelve grey steps from black to white; mode 2 moves colorIndex one step every second frame,
     * so a full fade takes 22 frames.
     */
    private final int[] fadeColors = new int[] { 0x000000, 0x101010, 0x242424, 0x3C3C3C, 0x565656, 0x727272,
            0x8F8F8F, 0xABABAB, 0xC5C5C5, 0xDDDDDD, 0xF0F0F0, 0xFFFFFF };

    private byte colorIndex;

    /**
     * In mode 2, true drives the text toward white and holds it there; false fades it back to
     * black.
     */
    private boolean continueRequested;
    
	private boolean timing;
	
	private long startTime;
	
	private int duration;
	 
	private boolean skippable; 
	
	private int holdTime;
	
    private long modeStart;
    
    private int timeout;
	
	private String[] lines;
	
	private Image icon;
	
	private ScrollTextBox panel;
	
	private byte iconY;
	
	private static ActionHelper current;
	
	/**
	 * Mode 2 jumps the map view to holdTime on the right soft key when skippable; mode 4 closes on
	 * any key once the panel is scrolled to its end.
	 */
	private void handleInput(int key)
	{
        if(mode == 2){
            if (key == KeyMap.softRightCode && skippable) {
                GameCanvas.instance.worldScreen.mapView.setStepIndex(holdTime);
            }
        }else if(mode == 4){
			if(panel.isScrolledToEnd()&&state!=2){
				fade.close();
				state=2;
			}		
		}
	}

	private void drawLines(Graphics graphics, int color)
	{
		if (null != lines)
		{
			graphics.setColor(color);
			// One line is centred on the screen; several lines are left-aligned and centred as a
			// block, e.g. a screen height of 320, three lines and font height 16 put the line
			// bottoms at 136, 152 and 168.
			if (lines.length <= 1)
			{
				graphics.drawString(lines[0], GameCanvas.instance.screenWidth / 2,
						GameCanvas.instance.screenHeight / 2, Graphics.BOTTOM
								| Graphics.HCENTER);
				return;
			}
			for (int i = 0; null != lines && i < lines.length; i++)
				graphics.drawString(lines[i], ArrayUtil.padding << 1,
						(GameCanvas.instance.screenHeight - lines.length * ArrayUtil.fontHeight) / 2 + ArrayUtil.fontHeight
								* i, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private void wrapLines(String s)
	{
		lines = ArrayUtil.wrapText(s, "|", (GameCanvas.instance.screenWidth - (ArrayUtil.padding << 2)));
	}

	private ActionHelper(byte mode, String text, int holdTime, int timeout, String file)
	{
		this.mode=mode;
		if (this.mode == 1)//立即显示
		{
			wrapLines(text);
		}
		else if(this.mode == 2)//点击显示
		{
			wrapLines(text);
			skippable = holdTime > 0;
			this.holdTime=holdTime;
		}
		else if(this.mode == 3)//飘字
		{
			wrapLines(text);
			this.timeout=timeout;
		}
        else if(this.mode ==4){//剧情
			// Without an image the panel starts at iconY with 15-pixel margins; with one it starts
			// 10 pixels below the image, e.g. iconY 35 and an image height of 60 give y 105.
			iconY=(byte)UiPanel.scaleForScreen(35);
			icon = DrawUtil.loadImageIfMissing((Image) null, file, -1, true);
            int ox = 15, oy = iconY, w = GameCanvas.instance.screenWidth - 30, h = GameCanvas.instance.screenHeight - oy - ArrayUtil.fontHeight-3;
			if (icon!=null){
               	ox = 5;
				w=GameCanvas.instance.screenWidth - 10;
				oy = iconY + icon.getHeight() + 10;
				h = GameCanvas.instance.screenHeight - oy - ArrayUtil.fontHeight-3;
				if (h < ArrayUtil.fontHeight) 
					h = ArrayUtil.fontHeight;
			}
			panel = new ScrollTextBox((byte) 4,ox,oy,w,h,0);
			panel.addTextStyled(text, "|", 20, 0xCCCCCC, 0x131A23);
		}
        fade = new ScreenTransition();
        // Read before it is overwritten, because the end of the fade-out restores subState from
        // savedMode.
        savedMode = GameCanvas.instance.worldScreen.subState;
        GameCanvas.instance.worldScreen.subState = 2;
        fade.start();
        state = 0;
    }

	public static void show(byte mode, String message, int holdTime, int timeout, String file){
        current = new ActionHelper(mode, message, holdTime, timeout, file);
    }

    public static void finish(){
		if(current!=null){
			current.fade.close();
			current.state=2;
		}else
			System.out.println("结束黑屏失败，不在黑屏状态！");
    }
	
	/**
	 * Mode 1 advances the script at once; mode 2 fades the new text in again.
	 */
	public static void updateMessage(String text){
		if(current!=null){
			current.wrapLines(text);
			if(current.mode == 1){
				GameCanvas.instance.worldScreen.mapView.advanceStep(0);
			}else if(current.mode == 2){
				current.continueRequested = true;
			}
		}else
			System.out.println("更改黑屏信息失败，不在黑屏状态！");
	}

	public static void draw(Graphics g)
	{
		if(current!=null){
			ActionHelper act=current;
				
			if(act.state==0)
			{
				act.fade.draw(g);
				if(act.fade.isFinished()){
					if(act.mode == 1){
						GameCanvas.instance.worldScreen.mapView.advanceStep(0);
					}else if(act.mode == 2){
						act.continueRequested = true;
					}else if(act.mode == 3){
						act.modeStart=System.currentTimeMillis();
					}
					act.state=1;
				}
			}
			else if(act.state==1)
			{
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				if(act.mode == 1)
					act.drawLines(g, 0x00ffffff);
				else if(act.mode == 2){
					act.drawLines(g, act.fadeColors[act.colorIndex]);
					if (GameCanvas.instance.frameCounter%2==0)
                    {
                    	// The index climbs to white and then starts the hold timer once; after the
                    	// timer clears continueRequested the index falls back, and at 0 the script
                    	// step advances.
                    	if(act.continueRequested){
							if (act.colorIndex >= act.fadeColors.length - 1)
							{
								if(!act.timing){//只执行一次
									int len=0;
									for (int j=0;j<act.lines.length;j++)
										len+=act.lines[j].length();
									act.startTime=System.currentTimeMillis();
									// Adds half a second per 15 characters: 40 characters gives
									// 2500 + 2*500 = 3500 ms.
									act.duration=2500+len/15*500;
									act.timing=true;
								}
							}else
								act.colorIndex++;
						}else{
							if (act.colorIndex <= 0)
								GameCanvas.instance.worldScreen.mapView.advanceStep(0);
							else
								act.colorIndex--;	
						}
                    }
					if(act.timing){
						if(System.currentTimeMillis()-act.startTime>=act.duration){
							act.continueRequested=false;
							act.timing=false;
							act.duration=0;
							act.startTime=0;
						}
					}
					if (act.skippable)
                    {
                        g.setColor(0x00ffffff);
                        g.drawString("跳过", GameCanvas.instance.screenWidth - 2, GameCanvas.instance.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    }
				}else if(act.mode == 3){
					act.drawLines(g, 0x00ffffff);
					// A timeout of zero or less leaves the overlay up until finish is called.
					if (act.timeout > 0 && System.currentTimeMillis() - act.modeStart >= act.timeout){
						act.fade.close();
						act.state=2;
					}
				}else if(act.mode == 4){
					if (act.icon!=null)
						g.drawImage(act.icon, GameCanvas.instance.screenWidth/2, act.iconY, Graphics.TOP|Graphics.HCENTER);
					act.panel.paint(g);
					if (act.panel.isScrolledToEnd())
					{
						g.setColor(0x2E84F7);
						g.drawString("按任意键继续...", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}else if(act.state==2)
			{
				act.fade.draw(g);
				// Restores the saved subState and advances the script before dropping the overlay.
				if(act.fade.isFinished()){
					GameCanvas.instance.worldScreen.subState = act.savedMode;
                    GameCanvas.instance.worldScreen.mapView.advanceStep(0);
					current = null;
				}
			}
		}
	}

	public static void keyPressed(int key)
	{
		if(current!=null){
			current.handleInput(key);
		}
	}


	public static void dismiss()
	{
		if(current!=null){
			current.handleInput(8);
		}
	}

	public static boolean isShowing()
	{
		if(current!=null)
			return true;
		else return false;
	}

	public static boolean isVisible()
	{
		if(current.state==1){
			return true;}else
			return false;
	}

	/**
	 * Drops the overlay at once: no fade-out, no subState restore and no script advance.
	 */
	public static void clear()
	{
		current=null;
	}
	
}
