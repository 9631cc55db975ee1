/*
 * Renders a tile-based game screen and collects its key input. setPattern stores 8x8 patterns of
 * palette indices. createCharacterCommand packs a set, flip, rotation and tile number into a
 * 16-bit command and builds a 12x12 bilinearly scaled image of the tile. drawBackground writes
 * these tiles into a 204x204 wrap-around virtual buffer; copyFullScreen moves that buffer's origin
 * and copyArea copies wrapped regions of it onto fbg. drawSpriteChar and the static font, dot,
 * line and image helpers draw straight to fbg, scaling game coordinates by 1.5, so they work only
 * after paint has stored its Graphics in fbg. paint then calls the upaint hook with the virtual
 * buffer's Graphics and draws a soft-key bar, while key presses build a bit mask in keyState and
 * also feed a timed ten-key sequence that toggles isCheatModeActive.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

class uSpriteCanvas extends GameCanvas {
	/**
	 * Only bit 0 is tested: while it is odd, copyArea, drawBackground, drawSpriteChar and drawRect
	 * return without drawing, so a value of 3 skips drawing and 4 draws.
	 */
	public static int frameSkipper = 0;
	
	//仮想VRAM
	protected static int nVirtualWidth = 204 ;
	/**
	 * The virtual buffer is 204 by 204 pixels, 17 tiles of 12 pixels each way; every wrap test
	 * adds or subtracts one of these sizes exactly once.
	 */
	protected static int nVirtualHeight = 204 ;
	/**
	 * Off-screen image that drawBackground fills with tiles through vbg and that copyArea copies
	 * from onto fbg; made once in the constructor and static, so all instances share it.
	 */
	protected static Image virtualBuffer = null ;
	protected static Graphics vbg = null ;
	protected static Image virtualBuffer2 = null ;
	protected static Graphics vbg2 = null ;
	protected static int nVToggle = 0 ;
	//Font
	protected static int fontWidth = 0 ;
	/**
	 * Cell size drawFontChar uses to cut one glyph out of the font sheet; the constructor sets it
	 * to 12 by 12.
	 */
	protected static int fontHeight = 0 ;
	protected static Image font = null ;
	
protected static Image skw;
protected static Image tm;
protected static Image bigCore;
protected static Image headMOAI_left_t;
protected static Image headMOAI_left_b;
protected static Image headMOAI_right_t;
protected static Image headMOAI_right_b;
protected static Image headMOAI_left_UpsideDown_t;
protected static Image headMOAI_left_UpsideDown_b;
protected static Image headMOAI_right_UpsideDown_t;
protected static Image headMOAI_right_UpsideDown_b;
protected static Image fheadMOAI_left;
protected static Image fheadMOAI_right;
protected static Image fheadMOAI_left_UpsideDown;
protected static Image fheadMOAI_right_UpsideDown;

protected static Image brain;
protected static Image karaKassa;
protected static Image karaKassaBig;

protected static Image expFan;
protected static Image expA1Fan;
protected static Image expLarge;
protected static Image zakoFan;
protected static Image zakoFanU;

	//仮想スクリーンのＸＹ
	protected static int fmX = 0 ;
	/**
	 * Scroll remainder carried between copyFullScreen calls in 1/120 pixel units, so moving 1.5
	 * pixels per unit never loses the half pixel.
	 */
	protected static int fmY = 0 ;
	//仮想バッファの原点
	protected static int virtualOrgX = 0 ;
	/**
	 * Where virtual point (0,0) lies in the buffer; copyFullScreen keeps it in 0..203, and
	 * drawBackground and copyArea add it to every position before wrapping.
	 */
	protected static int virtualOrgY = 0 ;
	//フレームバッファのサイズ
	protected static int nFrameWidth = 0 ;
	/**
	 * Recorded by createFrameBuffer; no drawing method here reads these sizes.
	 */
	protected static int nFrameHeight = 0 ;
	//フレームバッファ
	protected static Image frameBuffer = null ;	//フレームバッファ
	/**
	 * Assigned the Graphics given to paint, so drawSpriteChar and every static helper draw
	 * straight to the screen and must run only inside paint; disposeFrameBuffer sets it to null.
	 */
	protected static Graphics fbg = null ;		//フレームバッファグラフィックス
	/**
	 * Written by drawFrameBuffer as 1.5 times its arguments.
	 */
	protected int nScreenOffsetX = 0 ;
	protected int nScreenOffsetY = 0 ;
	
	//キャラクターの基本情報
	protected int tileWidth = 12 ;	//タイルサイズ
	/**
	 * tileWidth must stay declared above PreCalcInt and PreCalcFrac, because instance initializers
	 * run in text order and those tables divide by it, so moving it below them would divide by
	 * zero. For each output column i, the tables hold the integer part and the 16.16 fraction of
	 * i*8/12: i=1 gives 0 and 43690 (about 0.667), and i=2 gives 1 and 21845.
	 */
	protected int tileHeight = 12 ;

	//パレット
	protected int[] rgbPalette = new int[256] ; 
	//キャラクタデータ
	protected int[] t_rgbSprite = new int[256] ;
	/**
	 * For each tile number, 64 palette-index bytes of an 8 by 8 pattern in row-major order, filled
	 * by setPattern and read by the scaler in createCharacterCommand.
	 */
	protected byte[][] rgbSprite = new byte[256][8 * 8] ;
	/**
	 * True only for patterns that mix zero and non-zero bytes; such tiles need the background fill
	 * and the alpha test. Static, unlike rgbSprite.
	 */
	protected static boolean[] rgbSpriteTrans = new boolean[256] ;
	/**
	 * False only for all-zero patterns; drawSpriteChar then draws nothing.
	 */
	protected static boolean[] rgbSpriteDraw = new boolean[256] ;
	
	//キャラクタデータ 拡大したやつ
	protected Image[] imageSprite = new Image[256] ;//nomal

	/**
	 * imageSprite and imageSprite1 to imageSprite7 are one cache per palette set 0 to 7, each
	 * holding a 12 by 12 image per tile number; null means not yet built, and setPattern clears
	 * all eight slots of its tile.
	 */
	protected Image[] imageSprite1 = new Image[256] ;
	protected Image[] imageSprite2 = new Image[256] ;	
	protected Image[] imageSprite3 = new Image[256] ;
	protected Image[] imageSprite4 = new Image[256] ;
	protected Image[] imageSprite5 = new Image[256] ;
	protected Image[] imageSprite6 = new Image[256] ;
	protected Image[] imageSprite7 = new Image[256] ;

	//拡大用の事前計算テーブル 8ドットから12ドットへの座標の整数部
	protected final int[] PreCalcInt = {
		0 / tileWidth, 8 / tileWidth, 16 / tileWidth, 24 / tileWidth,
		32 / tileWidth, 40 / tileWidth, 48 / tileWidth, 56 / tileWidth,
		64 / tileWidth, 72 / tileWidth, 80 / tileWidth, 88 / tileWidth
	};
	//同じく小数部 (16.16固定小数点)
	protected final int[] PreCalcFrac = {
		(0 << 16) / tileWidth - (PreCalcInt[0] << 16),
		(8 << 16) / tileWidth - (PreCalcInt[1] << 16),
		(16 << 16) / tileWidth - (PreCalcInt[2] << 16),
		(24 << 16) / tileWidth - (PreCalcInt[3] << 16),
		(32 << 16) / tileWidth - (PreCalcInt[4] << 16),
		(40 << 16) / tileWidth - (PreCalcInt[5] << 16),
		(48 << 16) / tileWidth - (PreCalcInt[6] << 16),
		(56 << 16) / tileWidth - (PreCalcInt[7] << 16),
		(64 << 16) / tileWidth - (PreCalcInt[8] << 16),
		(72 << 16) / tileWidth - (PreCalcInt[9] << 16),
		(80 << 16) / tileWidth - (PreCalcInt[10] << 16),
		(88 << 16) / tileWidth - (PreCalcInt[11] << 16)
	};
	protected static final int nDrawOffsetX = 0 ;
	protected static final int nDrawOffsetY = 0 ;
	
	//ソフトキー定数
	private final int KEY_SOFTKEY1 = -6;
	/**
	 * keyPressed treats these codes as the soft keys: -6 runs ucmds[0] and -7 runs ucmds[1]
	 * through commandAction.
	 */
	private final int KEY_SOFTKEY2 = -7;

	/**
	 * Ten keys that must arrive in a row to toggle isCheatModeActive; cheatCodeIndex is the
	 * position of the next expected key.
	 */
	private int[] cheatCode = {
		KEY_NUM1, 
		KEY_NUM1,
		KEY_NUM6, 
		KEY_NUM4,
		KEY_NUM2,
		KEY_NUM6, 
		KEY_NUM5,
		KEY_NUM3,
		KEY_NUM1, 
		KEY_NUM1
	};
	private int cheatCodeIndex = 0;
	public static boolean isCheatModeActive = false;
	/**
	 * Set when the sequence completes; nothing in this class clears it.
	 */
	public boolean flashScreen = false;
	
	/**
	 * Once true, AddKeyToCheatCodeSequence ignores every key; only CheckForCheatCodeTimeOut sets
	 * it, and nothing here resets it.
	 */
	private boolean hasCheatCodeTimedOut = false;
	private final long CHEAT_CODE_DOB = 1090244673218L;  // Cheat code is only accepted within 60 days after this time
	/**
	 * Sixty days in milliseconds, 5,184,000,000, which is beyond int range; the 60L makes the
	 * whole product a long.
	 */
	private final long CHEAT_CODE_TIMEOUT_INTERVAL = 60L*24*60*60*1000;
	
	/**
	 * Bit mask of held keys: bits 0 to 9 for digits 0 to 9, 10 for star, 11 for pound, and 12 to
	 * 16 for UP, LEFT, RIGHT, DOWN and FIRE. keyPressed sets the bits, keyReleased clears them and
	 * resetKeys clears them all.
	 */
	protected int keyState = 0;

	/**
	 * Slot 0 holds the left soft-key command and slot 1 the right; addCommand fills them,
	 * removeCommand clears them, and keyPressed and drawSoftKeys read them. Static, so every
	 * canvas shares the same two slots.
	 */
	public static Command[] ucmds = new Command[2] ;
	/**
	 * Set whenever a soft key is pressed or a command slot changes, and cleared at the end of
	 * drawSoftKeys.
	 */
	protected static boolean bInvalidateCommandRect = true ;
	
	//ctor
	uSpriteCanvas(int width,int height)
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased, which the key
		// mask, soft keys and sequence all need.
		super(false) ;
		
		//パレットの初期化
		for (int i = 0;i < 256;i++)
		{
			// Starts every tile as unbuilt; the other seven cache arrays begin as new arrays full
			// of null.
			rgbPalette[i] = 0 ;
			imageSprite[i] = null ;
		}
		//仮想VRAMの作成
		virtualBuffer = Image.createImage(nVirtualWidth,nVirtualHeight) ;
		// vbg stays the virtual buffer's Graphics for the whole run: drawBackground draws through
		// it and paint hands it to upaint. The black fill gives an empty starting background.
		vbg = virtualBuffer.getGraphics() ;
		vbg.setColor(0x000000) ;
		vbg.fillRect(0,0,nVirtualWidth,nVirtualHeight) ;
		vbg.translate(0,0) ;
		//内蔵フォント
		try {
			// The three loads share one try, so if one fails the later ones are skipped and stay
			// null.
			font = Image.createImage("/font.png") ;
			skw = Image.createImage("/skw.png");
			tm = Image.createImage("/tm.png");
		} catch (IOException e)
		{
		}
		
		//フォントサイズ
		fontWidth = 12 ;
		fontHeight = 12 ;
	}
	
	/**
	 * Copies a width by height region of the virtual screen, given in game units, to (dx,dy) on
	 * fbg. Every value is scaled by 1.5 as v + v/2, and the source is shifted by the virtual
	 * origin and wrapped once. The copy is then split wherever it crosses the right or bottom edge
	 * of the buffer.
	 */
	public void copyArea(int sx,int sy,int width,int height,int dx,int dy)
	{
		//座標に仮想bufferの原点を足す
		sx = sx + ((sx >> 1) + virtualOrgX);
		// Example: sx=20 with virtualOrgX=190 gives 20+10+190=220, which the wrap below turns into
		// 16.
		sy = sy + ((sy >> 1) + virtualOrgY);
		
		// The half is rounded down, so a width of 7 scales to 10.
		width = width + (width >> 1);
		height = height +(height >> 1);
		
		dx = dx + (dx >> 1);
		dy = dy +( dy >> 1);
		//左上マージン
		sx = (sx >= nVirtualWidth) ? (sx - nVirtualWidth) : (sx < 0) ? ( sx + nVirtualWidth) : sx ;
		sy = (sy >= nVirtualHeight) ? (sy - nVirtualHeight) : ( sy < 0 )? ( sy + nVirtualHeight) : sy ;
		// On odd frameSkipper values nothing is copied.
		if(((frameSkipper)&0x01)==1){
			
		}else{
			//描き込む
			if ((sx + width) > nVirtualWidth)			//左上下
			{	
				// When both edges are crossed the region is drawn in four pieces: the part up to
				// the corner, the part below it from row 0, the part to its right from column 0,
				// and the corner piece from (0,0). Each piece is placed on screen after the width
				// or height already drawn.
				if ((sy + height) > nVirtualHeight)
				{
					fbg.drawRegion(virtualBuffer,sx,sy,nVirtualWidth - sx,nVirtualHeight - sy,0,dx,dy,0) ;
					fbg.drawRegion(virtualBuffer,sx,0,nVirtualWidth - sx,(sy + height) - nVirtualHeight,0,dx,dy + (nVirtualHeight - sy),0) ;
					fbg.drawRegion(virtualBuffer,0,sy,(sx + width) - nVirtualWidth,nVirtualHeight - sy,0,dx + (nVirtualWidth - sx),dy,0) ;
					fbg.drawRegion(virtualBuffer,0,0,(sx + width) - nVirtualWidth,(sy + height) - nVirtualHeight,0,dx + (nVirtualWidth - sx),dy + (nVirtualHeight - sy),0) ;
				}
				else
				{
					// Only the right edge is crossed. Example: sx=198 and width=12 draw 6 columns
					// from 198 at dx, then 6 columns from column 0 at dx+6.
					fbg.drawRegion(virtualBuffer,sx,sy,nVirtualWidth - sx,height,0,dx,dy,0) ;
					fbg.drawRegion(virtualBuffer,0,sy,(sx + width) - nVirtualWidth,height,0,dx + (nVirtualWidth - sx),dy,0) ;
				}
			}
			else
			{
				// Only the bottom edge is crossed; the same split is made by rows.
				if ((sy + height) > nVirtualHeight)
				{
					fbg.drawRegion(virtualBuffer,sx,sy,width,nVirtualHeight - sy,0,dx,dy,0) ;
					fbg.drawRegion(virtualBuffer,sx,0,width,(sy + height) - nVirtualHeight,0,dx,dy + (nVirtualHeight - sy),0) ;
				}
				else
				{
					// The region lies inside the buffer, so one copy suffices.
					fbg.drawRegion(virtualBuffer,sx,sy,width,height,0,dx,dy,0) ;
				}				
			}
		}
	}
	public void resetVirtualBufferOffset() {
		virtualOrgX = 0 ;
		virtualOrgY = 0 ;
		System.out.println("reset vb");
	}
	/**
	 * Scrolls by (dx,dy) game units of 1.5 pixels each, counting motion in 1/120 pixel units so
	 * that fmX and fmY carry the fraction to the next call. Example: dx=1 twice from fmX=0 first
	 * gives 180, so 1 pixel and fmX=60, then 240, so 2 pixels and fmX=0: 3 pixels over two units.
	 */
	public void copyFullScreen(int dx,int dy)
	{
		dx = dx * 180 + fmX;
		dy = dy * 180 + fmY;
		// Division rounds toward zero, so negative motion leaves a negative remainder. Example:
		// dx=-1 gives a=-1 and fmX=-60.
		int a = dx/120;
		int b = dy/120;

		fmX = dx - (a * 120);
		fmY = dy - (b * 120);
		
		// The origin moves against the scroll and is then wrapped by one buffer size, which holds
		// while each step stays under 204 pixels.
		virtualOrgX -= a ;
		virtualOrgY -= b ;

		//左上マージン			//左上下
		virtualOrgX = (virtualOrgX >= nVirtualWidth) ? virtualOrgX - nVirtualWidth : (virtualOrgX < 0) ? virtualOrgX + nVirtualWidth : virtualOrgX ;
		virtualOrgY = (virtualOrgY >= nVirtualHeight) ? virtualOrgY - nVirtualHeight : (virtualOrgY < 0) ? virtualOrgY + nVirtualHeight : virtualOrgY ;
	}
	//キャラクターの描写
	public short createCharacterCommand(int set,boolean flipX,int rot,boolean flipY,boolean hl,int c)
	{
		// Bit layout of the command: 15-13 set, 12 flipX, 11-10 rot, 9 flipY, 8 hl, 7-0 tile. Sets
		// 4 to 7 make the short negative, but decoders mask after shifting. Example: set 5, tile 3
		// gives 0xA003, and (command >> 13) & 0x07 still yields 5 despite sign extension.
		int i,j;
		
		//DrawCommand
		short command = (short)(((set & 0x07) << 13) | (((flipX)?1:0) << 12) | ((rot & 0x03) << 10) | (((flipY)?1:0) << 9) | (((hl)?1:0) << 8) | (c & 0xff)) ;
		//拡大済みイメージが無い場合だけ作成する
		int pal = set << 5;
		// Only the cache array of the given set is tested; set must be 0..7 and c 0..255.
		if( ((set==0) && (imageSprite[c] ==null))||
			((set==1) && (imageSprite1[c] ==null))||
			((set==2) && (imageSprite2[c] ==null))||
			((set==3) && (imageSprite3[c] ==null))||
			((set==4) && (imageSprite4[c] ==null))||
			((set==5) && (imageSprite5[c] ==null))||
			((set==6) && (imageSprite6[c] ==null))||
			((set==7) && (imageSprite7[c] ==null)))
		{
			
			int p = 0;
			int x = 0; 
			int y = 0 ;
			int len1,len2,len3,len4;
			int px, py, mx, my;
			
			int i1,c1,i2,c2,i3,c3,i4,c0;
			
			//ソフトウエア拡大
			//t_rgbSpriteはここで作られる
			boolean transParent = rgbSpriteTrans[c] ;
			// Bilinear scale from 8 by 8 to 12 by 12: output pixel (i,j) samples source point
			// (i*8/12, j*8/12) and blends the four source pixels around it.
			for (j = 0;j < tileHeight;j++)
			{
				// Fractions are 16.16 fixed point, 0 to 65535 standing for 0 to just under 1.
				y = PreCalcFrac[j] ;
				for (i = 0;i < tileWidth;i++)
				{
					x = PreCalcFrac[i] ;
					//フラクション部での乗数を算出する
					len1 = (((x >> 6) * (y >> 6)) >> 4);
					// Shifts bind looser than minus, so 65536 - x >> 6 means (65536 - x) >> 6.
					// Each factor is cut to 10 bits so the product fits an int, and >> 4 leaves
					// weights summing to about 65536. Example: i=1, j=0 (x=43690, y=0) gives
					// len1=len2=0, len3=21824 for pixel (0,0) and len4=43648 for pixel (1,0).
					len2 = (((65536 - x >> 6) * (y >> 6)) >> 4);
					len3 = (((65536 - x >> 6) * (65536 - y >> 6)) >> 4);
					len4 = (((x >> 6) * (65536 - y >> 6)) >> 4);
					
					//移動後の座標
					p = (i + (j * tileWidth));
					
					//移動後に足される分を算出する
					px = PreCalcInt[i];
					// mx and my, the right and lower neighbours, are clamped to 7 so the last
					// column and row sample inside the pattern; at i=11, px is 7 and mx stays 7.
					py = PreCalcInt[j];
					mx = ((px + 1) > (8 - 1) ? (8 - 1) : px + 1);
					my = ((py + 1) > (8 - 1) ? (8 - 1) : py + 1);
					
					//ピクセルのまわりのオフセットを算出する
					int xofs1 = mx + (my << 3);
					// Offsets index the row-major pattern as column + row*8: xofs1 is the
					// lower-right neighbour, xofs2 lower-left, xofs3 upper-left and xofs4
					// upper-right, weighted by len1 to len4.
					int xofs2 = px + (my << 3);
					int xofs3 = px + (py << 3);
					int xofs4 = mx + (py << 3);
					
					//周囲のピクセルデータを得る
					i1 = rgbSprite[c][xofs1];
					i2 = rgbSprite[c][xofs2];
					i3 = rgbSprite[c][xofs3];
					i4 = rgbSprite[c][xofs4];
					
					// Index 0 means transparent and becomes colour 0. Other indices pick from a
					// 32-entry bank, since pal is set*32: set 2 maps index 5 to palette entry 69.
					// The & 0xff wraps larger or negative bytes back into the palette.
					c0 = (i1 !=0) ? rgbPalette[(i1 + pal) & 0xff] : 0x00 ;
					c1 = (i2 !=0) ? rgbPalette[(i2 + pal) & 0xff] : 0x00 ;
					c2 = (i3 !=0) ? rgbPalette[(i3 + pal) & 0xff] : 0x00 ;
					c3 = (i4 !=0) ? rgbPalette[(i4 + pal) & 0xff] : 0x00 ;

					// A non-zero index whose palette colour is pure black becomes 0x000002, so it
					// differs from the transparent 0 that the alpha step below tests for.
					c0 = ((i1 !=0) && (c0 == 0) ) ? 0x000002 : c0 ;
					c1 = ((i2 !=0) && (c1 == 0) ) ? 0x000002 : c1 ;
					c2 = ((i3 !=0) && (c2 == 0) ) ? 0x000002 : c2 ;
					c3 = ((i4 !=0) && (c3 == 0) ) ? 0x000002 : c3 ;
					
					// Each channel is blended on its own: channel times weight, summed, then >> 16
					// divides by 65536.
					t_rgbSprite[p] = ((((((c0 >> 16) & 0xff) * len1) + (((c1 >> 16) & 0xff) * len2) + (((c2 >> 16) & 0xff) * len3) + (((c3 >> 16) & 0xff) * len4)) >> 16) & 0xff) << 16 |
										((((((c0 >> 8) & 0xff) * len1) + (((c1 >> 8) & 0xff) * len2) + (((c2 >> 8) & 0xff) * len3) + (((c3 >> 8) & 0xff) * len4)) >> 16) & 0xff) << 8 |
										((((((c0 >> 0) & 0xff) * len1) + (((c1 >> 0) & 0xff) * len2) + (((c2 >> 0) & 0xff) * len3) + (((c3 >> 0) & 0xff) * len4)) >> 16) & 0xff) << 0;
					
					// In mixed patterns a pixel whose blended colour is exactly 0 gets alpha 0 and
					// every other pixel gets 255; fully opaque tiles get 255 everywhere, so their
					// black stays visible.
					if (transParent)
					{
						//パターン的に透過を含む場合 0でない場合に0xff000000を加える
						t_rgbSprite[p] |= (((t_rgbSprite[p])!=0)?0xff000000:0x00000000);
					}
					else
					{
						//確実に不透明の場合　0xff000000を加える
						t_rgbSprite[p] |= 0xff000000;
					}
				}
			}
			
			//作成されたイメージをイメージとしてキャストする
			switch(set){
		    // t_rgbSprite is shared by every build, so each image is made from it before the next
		    // call refills it; only its first 144 entries (12*12) are used.
		    case 0:
		        imageSprite[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 1:
		        imageSprite1[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 2:
		        imageSprite2[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 3:
		        imageSprite3[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 4:
		        imageSprite4[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 5:
		        imageSprite5[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 6:
		        imageSprite6[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
		    case 7:
		        imageSprite7[c] = Image.createRGBImage(t_rgbSprite,tileWidth,tileHeight,true) ;
		        break ;
			}
			// Runs only after a new image was built.
			System.gc();
		}
		// The command is returned whether or not an image was built; drawBackground and
		// drawSpriteChar draw nothing for it until the image exists.
		return command ;
	}
	
	//フレームバッファを作成する
	public void createFrameBuffer(int nFrameWidth,int nFrameHeight)
	{
		// Clears fbg and frameBuffer and only records the size; the next paint assigns fbg again.
		disposeFrameBuffer();
		uSpriteCanvas.nFrameWidth = nFrameWidth ;
		uSpriteCanvas.nFrameHeight = nFrameHeight ;
	}
	
	//フレームバッファを破棄する
	public void disposeFrameBuffer()
	{
		// Until paint assigns fbg again, the static draw helpers must not run.
		frameBuffer = null ;
		fbg = null ;
		System.gc();
	}
	
	// Draws the part (ox,oy,w,h) of a tile as it looks once transformed. drawRegion picks its
	// region before the transform, so the part is first mapped back onto the untransformed tile.
	private void drawTilePart(Image img,int ox,int oy,int w,int h,int transform,int x,int y,int anchor)
	{
		// rx and by are the margins to the right of and below the part. Example: TRANS_ROT180 with
		// ox=0, oy=0, w=12, h=5 gives rx=0 and by=7, so source rows 7 to 11 are drawn and,
		// rotated, form the top 5 rows.
		int rx = tileWidth - ox - w;
		int by = tileHeight - oy - h;
		// In the 90 and 270 degree cases the source region is h wide and w high, because rotation
		// swaps the axes.
		switch (transform) {
			case Sprite.TRANS_ROT90:
				vbg.drawRegion(img,oy,rx,h,w,transform,x,y,anchor);
				break;
			case Sprite.TRANS_ROT180:
				vbg.drawRegion(img,rx,by,w,h,transform,x,y,anchor);
				break;
			case Sprite.TRANS_ROT270:
				vbg.drawRegion(img,by,ox,h,w,transform,x,y,anchor);
				break;
			case Sprite.TRANS_MIRROR:
				vbg.drawRegion(img,rx,oy,w,h,transform,x,y,anchor);
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				vbg.drawRegion(img,by,rx,h,w,transform,x,y,anchor);
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				vbg.drawRegion(img,ox,by,w,h,transform,x,y,anchor);
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				vbg.drawRegion(img,oy,ox,h,w,transform,x,y,anchor);
				break;
			default:
				vbg.drawRegion(img,ox,oy,w,h,transform,x,y,anchor);
				break;
		}
	}
	
	//背景ドローコマンドを実行する
	public void drawBackground(short command, short dx, short dy )
	{
		// Skips drawing on odd frameSkipper values, as copyArea does.
		if(((frameSkipper)&0x01)==1){
    		return;
    	}

		// Undoes the packing of createCharacterCommand; masking after each shift removes the sign
		// extension of commands with set 4 to 7.
		int set     = (command >> 13) & 0x07;
		int c       = command & 0xff ;
		int rot     = (command >> 10) & 0x03;
		boolean flipX  = ( (command >> 12) & 0x01 ) != 0;
		boolean flipY  = ( (command >> 9) & 0x01 ) != 0;
		boolean hl     = ( (command >> 8) & 0x01 ) != 0; 
		int imgTranceform = Sprite.TRANS_NONE;
		
		// The transform comes from rot, flipY and hl. At rot 0, flipY alone gives
		// TRANS_MIRROR_ROT180 (upside down), hl alone gives TRANS_MIRROR (left-right), and both
		// give TRANS_ROT180; higher rot values add the rotation to the same flips.
		if ((flipY==false)&&(hl==false)) {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_NONE;
					break;
				case 1:
			        imgTranceform = Sprite.TRANS_ROT90;
			        break ;
			    case 2:
			        imgTranceform = Sprite.TRANS_ROT180;
			        break ;
			    case 3:
			        imgTranceform = Sprite.TRANS_ROT270;
			        break ;
			}
		}
		else if ((flipY==true)&&(hl==false)) {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 1:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT90;
		        	break ;
		    	case 2:
		        	imgTranceform = Sprite.TRANS_MIRROR;
		        	break ;
		    	case 3:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT270;
		        	break ;
			}
		}
		else if((flipY==false)&&(hl==true)) {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_MIRROR;
					break;
				case 1:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT270;
		        	break ;
		    	case 2:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT180;
		        	break ;
		    	case 3:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT90;
		        	break ;
			}
		}
		else {
			// Both flips together equal a half turn, so rot 2 with both flips draws the tile
			// untransformed.
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_ROT180;
					break;
				case 1:
		        	imgTranceform = Sprite.TRANS_ROT270;
		        	break ;
		    	case 2:
		        	imgTranceform = Sprite.TRANS_NONE;
		        	break ;
		    	case 3:
		        	imgTranceform = Sprite.TRANS_ROT90;
		        	break ;
			}
		}
		
		//背景を描きこむ
		if(((set == 0) && (imageSprite[c] != null))||
	       ((set == 1) && (imageSprite1[c] != null))||		       
	       ((set == 2) && (imageSprite2[c] != null))||
	       ((set == 3) && (imageSprite3[c] != null))||
	       ((set == 4) && (imageSprite4[c] != null))||
	       ((set == 5) && (imageSprite5[c] != null))||
	       ((set == 6) && (imageSprite6[c] != null))||
	       ((set == 7) && (imageSprite7[c] != null)))
	       {
			//タイル座標を12倍してドット座標にする
			int x = ( (dx << 3) + (dx << 2) ) + virtualOrgX;
			// dx*12 is worked out as dx*8 + dx*4, so tiles sit on whole 12-pixel cells.
			int y = ( (dy << 3) + (dy << 2) ) + virtualOrgY;
			
			//左上の基準点トランスレータ
			x = (x >= nVirtualWidth) ? x - nVirtualWidth : (x < 0) ? x + nVirtualWidth : x ;
			// The wrap is applied once, so dx*12 plus the origin must stay within one buffer size
			// of 0..203. Example: x=202 is kept and then split below, 2 columns at 202 and 10 at
			// column 0.
			y = (y >= nVirtualHeight) ? y - nVirtualHeight : (y < 0) ? y + nVirtualHeight : y ;
			
			//描く
			if ( (x + tileWidth) <= nVirtualWidth)
			{
				// Four cases follow: the tile is fully inside, split at the bottom edge, split at
				// the right edge, or split at both into four pieces. Each cut-off piece goes to
				// the opposite edge, so copyArea can read the buffer as wrapping both ways.
				if ( (y + tileHeight) <= nVirtualHeight)
				{
					//左上が途切れない場合
					if (rgbSpriteTrans[c])
					{
						// Mixed tiles first fill their cell with vbg's current colour, so their
						// transparent pixels do not show the tile drawn there before; opaque tiles
						// cover every pixel anyway.
						vbg.fillRect(x,y,tileWidth,tileHeight);
					}
					switch(set){
		            case 0:			                
		                vbg.drawRegion(imageSprite[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 1:			                
		                vbg.drawRegion(imageSprite1[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 2:			                
		                vbg.drawRegion(imageSprite2[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 3:			                
		                vbg.drawRegion(imageSprite3[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 4:			                
		                vbg.drawRegion(imageSprite4[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 5:			                
		                vbg.drawRegion(imageSprite5[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 6:			                
		                vbg.drawRegion(imageSprite6[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
		            case 7:			                
		                vbg.drawRegion(imageSprite7[c],0,0,tileWidth,tileHeight,imgTranceform,x,y,0);
		                break ;
					}
				}
				else
				{
					//左上が途切れてしまう場合 横幅はそのまま
					//上側を描きこむ
					if (rgbSpriteTrans[c])
					{
						// Fills only the part of the cell above the bottom edge.
						vbg.fillRect(x,y,tileWidth,nVirtualHeight - y);
					}
					switch(set){
		            case 0:
		            	// Top piece: the first nVirtualHeight - y rows of the transformed tile, at
		            	// y; drawTilePart maps them back to the matching source region. Example:
		            	// y=200 puts 4 rows here and the other 8 at y=0 below.
		            	drawTilePart(imageSprite[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		            	break ;
		            case 1:
		            	drawTilePart(imageSprite1[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		            	break ;
		            case 2:			                
		                drawTilePart(imageSprite2[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		                break ;
		            case 3:			                
		                drawTilePart(imageSprite3[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		                break ;
		            case 4:			                
		                drawTilePart(imageSprite4[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		                break ;
		            case 5:			                
		                drawTilePart(imageSprite5[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		                break ;
		            case 6:			                
		                drawTilePart(imageSprite6[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		                break ;
		            case 7:			                
		                drawTilePart(imageSprite7[c],0,0,tileWidth,nVirtualHeight - y,imgTranceform,x,y,0);
		                break ;
					}
					//下側を描きこむ
					if (rgbSpriteTrans[c])
					{
						vbg.fillRect(x,0,tileWidth,(y + tileHeight) - nVirtualHeight);
					}
					switch( set ){
					case 0:			                
		                // The remaining rows, starting at row nVirtualHeight - y of the
		                // transformed tile, continue at the top of the buffer.
		                drawTilePart(imageSprite[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 1:			                
		                drawTilePart(imageSprite1[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 2:			                
		                drawTilePart(imageSprite2[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 3:			                
		                drawTilePart(imageSprite3[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 4:			                
		                drawTilePart(imageSprite4[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 5:			                
		                drawTilePart(imageSprite5[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 6:			                
		                drawTilePart(imageSprite6[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 7:			                
		                drawTilePart(imageSprite7[c],0,nVirtualHeight - y,tileWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
					}
				}

			}
			else
			{
				if ( (y + tileHeight) <= nVirtualHeight)
				{
					//左側だけ途切れる 上下はそのまま
					//左側を描き込む
					if (rgbSpriteTrans[c])
					{
						// Split at the right edge only: the columns before the edge stay at x and
						// the rest continue at column 0.
						vbg.fillRect(x,y,nVirtualWidth - x,tileHeight);
					}
					switch( set ){
					case 0:
						drawTilePart(imageSprite[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 1:
						drawTilePart(imageSprite1[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 2:
						drawTilePart(imageSprite2[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 3:
						drawTilePart(imageSprite3[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 4:
						drawTilePart(imageSprite4[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 5:
						drawTilePart(imageSprite5[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 6:
						drawTilePart(imageSprite6[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					case 7:
						drawTilePart(imageSprite7[c],0,0,nVirtualWidth - x,tileHeight,imgTranceform,x,y,0);
						break;
					}
					//右側を描きこむ
					if (rgbSpriteTrans[c])
					{
						vbg.fillRect(0,y,(x + tileWidth) - nVirtualWidth,tileHeight);
					} 
					switch( set ){
		            case 0:			                
		                // ox = nVirtualWidth - x skips the columns already drawn at the right
		                // edge.
		                drawTilePart(imageSprite[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 1:			                
		                drawTilePart(imageSprite1[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 2:			                
		                drawTilePart(imageSprite2[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 3:			                
		                drawTilePart(imageSprite3[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 4:			                
		                drawTilePart(imageSprite4[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 5:			                
		                drawTilePart(imageSprite5[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 6:			                
		                drawTilePart(imageSprite6[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
		            case 7:			                
		                drawTilePart(imageSprite7[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,tileHeight,imgTranceform,0,y,0);
		                break;
					}
				}
				else
				{
					//左上がそれぞれ欠けるパターン
					//左上の四角を描き込む
					if (rgbSpriteTrans[c])
					{
						// Split at both edges: the four quadrants of the transformed tile go to
						// the four buffer corners, each fill and draw covering exactly one
						// quadrant.
						vbg.fillRect(x,y,nVirtualWidth - x,nVirtualHeight - y);
					}
					switch( set ){
					case 0:			                
		                drawTilePart(imageSprite[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 1:			                
		                drawTilePart(imageSprite1[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 2:			                
		                drawTilePart(imageSprite2[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 3:			                
		                drawTilePart(imageSprite3[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 4:			                
		                drawTilePart(imageSprite4[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 5:			                
		                drawTilePart(imageSprite5[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 6:			                
		                drawTilePart(imageSprite6[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
		            case 7:			                
		                drawTilePart(imageSprite7[c],0,0,nVirtualWidth - x,nVirtualHeight - y,imgTranceform,x,y,0);
		                break;
					}
					//右上の四角を描き込む
					if (rgbSpriteTrans[c])
					{
						vbg.fillRect(0,y,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y);
					}
					switch( set ){
		            case 0:			                
		                drawTilePart(imageSprite[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 1:			                
		                drawTilePart(imageSprite1[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 2:			                
		                drawTilePart(imageSprite2[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 3:			                
		                drawTilePart(imageSprite3[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 4:			                
		                drawTilePart(imageSprite4[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 5:			                
		                drawTilePart(imageSprite5[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 6:			                
		                drawTilePart(imageSprite6[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
		            case 7:			                
		                drawTilePart(imageSprite7[c],nVirtualWidth - x,0,(x + tileWidth) - nVirtualWidth,nVirtualHeight - y,imgTranceform,0,y,0);
		                break;
					}
					//左下の四角を描き込む
					if (rgbSpriteTrans[c])
					{
						vbg.fillRect(x,0,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight);
					}
					switch( set ){
		            case 0:			                
		                drawTilePart(imageSprite[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 1:			                
		                drawTilePart(imageSprite1[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 2:			                
		                drawTilePart(imageSprite2[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 3:			                
		                drawTilePart(imageSprite3[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 4:			                
		                drawTilePart(imageSprite4[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 5:			                
		                drawTilePart(imageSprite5[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 6:			                
		                drawTilePart(imageSprite6[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
		            case 7:			                
		                drawTilePart(imageSprite7[c],0,nVirtualHeight - y,nVirtualWidth - x,(y + tileHeight) - nVirtualHeight,imgTranceform,x,0,0);
		                break;
					}
					//右下の四角を描き込む
					if (rgbSpriteTrans[c])
					{
						vbg.fillRect(0,0,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight);
					}
					switch( set ){
		            case 0:			                
		                // The bottom-right quadrant lands at (0,0).
		                drawTilePart(imageSprite[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 1:			                
		                drawTilePart(imageSprite1[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 2:			                
		                drawTilePart(imageSprite2[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 3:			                
		                drawTilePart(imageSprite3[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 4:			                
		                drawTilePart(imageSprite4[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 5:			                
		                drawTilePart(imageSprite5[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 6:			                
		                drawTilePart(imageSprite6[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
		            case 7:			                
		                drawTilePart(imageSprite7[c],nVirtualWidth - x,nVirtualHeight - y,(x + tileWidth) - nVirtualWidth,(y + tileHeight) - nVirtualHeight,imgTranceform,0,0,0);
		                break;
					}
				}
			}
		}
	}
	
	/**
	 * Stores 1.5 times the offset, truncated: dx=10 gives 15, and dx=3 gives 4.
	 */
	public void drawFrameBuffer(int dx,int dy)
	{
		nScreenOffsetX = dx * 180 / 120 ;
		nScreenOffsetY = dy * 180 / 120 ;
		
	}	
	
	/**
	 * Draws one cached tile image straight to fbg, not into the virtual buffer, at 1.5 times
	 * (dx,dy) with no wrapping.
	 */
	public void drawSpriteChar(short command, short dx, short dy)
	{
		if(((frameSkipper)&0x01)==1){
    		return;
    	}
		//SpriteCommandを解凍
		int set     = (command >> 13) & 0x07;
		int c       = command & 0xff ;
		int rot     = (command >> 10) & 0x03;
		boolean flipX  = ( (command >> 12) & 0x01 ) != 0;
		boolean flipY  = ( (command >> 9) & 0x01 ) != 0;
		boolean hl     = ( (command >> 8) & 0x01 ) != 0; 
		int imgTranceform = Sprite.TRANS_NONE;
		
		// All-zero patterns are skipped before the transform is worked out.
		if(rgbSpriteDraw[c] == false )return;
	
		// Same transform table as drawBackground.
		if ((flipY==false)&&(hl==false)) {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_NONE;
					break;
				case 1:
			        imgTranceform = Sprite.TRANS_ROT90;
			        break ;
			    case 2:
			        imgTranceform = Sprite.TRANS_ROT180;
			        break ;
			    case 3:
			        imgTranceform = Sprite.TRANS_ROT270;
			        break ;
			}
		}
		else if ((flipY==true)&&(hl==false)) {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 1:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT90;
		        	break ;
		    	case 2:
		        	imgTranceform = Sprite.TRANS_MIRROR;
		        	break ;
		    	case 3:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT270;
		        	break ;
			}
		}
		else if((flipY==false)&&(hl==true)) {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_MIRROR;
					break;
				case 1:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT270;
		        	break ;
		    	case 2:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT180;
		        	break ;
		    	case 3:
		        	imgTranceform = Sprite.TRANS_MIRROR_ROT90;
		        	break ;
			}
		}
		else {
			switch (rot) {
				case 0:
					imgTranceform = Sprite.TRANS_ROT180;
					break;
				case 1:
		        	imgTranceform = Sprite.TRANS_ROT270;
		        	break ;
		    	case 2:
		        	imgTranceform = Sprite.TRANS_NONE;
		        	break ;
		    	case 3:
		        	imgTranceform = Sprite.TRANS_ROT90;
		        	break ;
			}
		}
		
		// Scaled in place; the short cast keeps the parameter type, so dx=100 becomes 150.
		dx = (short)(dx + (dx >> 1));
		dy = (short)(dy + (dy >> 1));

		// Each set's own cache decides, as in drawBackground.
		if(((set == 0) && (imageSprite[c] != null))||
		   ((set == 1) && (imageSprite1[c] != null))||
		   ((set == 2) && (imageSprite2[c] != null))||
		   ((set == 3) && (imageSprite3[c] != null))||
		   ((set == 4) && (imageSprite4[c] != null))||
		   ((set == 5) && (imageSprite5[c] != null))||
		   ((set == 6) && (imageSprite6[c] != null))||
		   ((set == 7) && (imageSprite7[c] != null))){
			// Nothing is drawn until createCharacterCommand has built the image for this set and
			// tile.
			switch( set )
			{
				case 0:
					fbg.drawRegion(imageSprite[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					fbg.drawRegion(imageSprite1[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					fbg.drawRegion(imageSprite2[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					fbg.drawRegion(imageSprite3[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					fbg.drawRegion(imageSprite4[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					fbg.drawRegion(imageSprite5[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 6:
					fbg.drawRegion(imageSprite6[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
				case 7:
					fbg.drawRegion(imageSprite7[c],0,0,tileWidth,tileHeight,imgTranceform,dx,dy,Graphics.TOP | Graphics.LEFT);
					break;
			}
		}
	}
	
	public int getVirtualHeight() {
		return nVirtualHeight ;
	}
	
	public int getVirtualWidth() {
		return nVirtualWidth ;
	}
	
	public void setPalette(int nIndex,int rgb)
	{
		// Images already built are not touched; a tile shows the new colour only after setPattern
		// clears its cache and createCharacterCommand rebuilds it.
		rgbPalette[nIndex] = rgb ;
	}
	
	/**
	 * Copies 64 bytes, so ptn needs at least 64 entries and nIndex must be 0..255. It then
	 * classifies the pattern by counting zero bytes and drops every cached image of that tile.
	 */
	public void setPattern(int nIndex,byte[] ptn)
	{
		//パターンのコピー
		System.arraycopy(ptn,0,rgbSprite[nIndex],0,8 * 8) ;
		//透過判定を行う
		int transParent = 0 ;
		for (int i = 0;i < (8 * 8);i++)
		{
			if (ptn[i] == 0) transParent += 1 ;
		}
		
		// No zeros means opaque, 64 zeros means nothing to draw, and any count between means
		// mixed, which needs the fill and alpha handling.
		if (transParent == 0)
		{
			//完全に不透明 すべてイメージに加える
			rgbSpriteTrans[nIndex] = false ;
			rgbSpriteDraw[nIndex] = true ;
		}
		else if (transParent == 64)
		{
			//完全に透明 なにもイメージに加えない
			rgbSpriteTrans[nIndex] = false ;
			rgbSpriteDraw[nIndex] = false ;
		}
		else
		{
			//判定パターンと不透明なパターンがある場合
			rgbSpriteTrans[nIndex] = true ;
			rgbSpriteDraw[nIndex] = true ;
		}
		
		//キャラクタキャッシュを無効化しパレットの変更を行う
		imageSprite[nIndex] = null ;
		//set1
		imageSprite1[nIndex] = null ;		
		//set2
		imageSprite2[nIndex] = null ;		
		//set3
		imageSprite3[nIndex] = null ;		
		//set4
		imageSprite4[nIndex] = null ;		
		//set5
		imageSprite5[nIndex] = null ;		
		//set6
		imageSprite6[nIndex] = null ;		
		//set7
		imageSprite7[nIndex] = null ;
	}
	
	/**
	 * Draws an outline in colour col on fbg and restores the previous colour afterwards. Unlike
	 * the helpers below, it uses coordinates as given, without the 1.5 scaling.
	 */
	protected void drawRect(int nx,int ny,int sx,int sy,int col)
	{
		if(((frameSkipper)&0x01)==1){
    		return;
    	}
		// fbg is null before the first paint and after disposeFrameBuffer.
		if (fbg != null)
		{
			int tcol = fbg.getColor() ;
			fbg.setColor(col) ;
			fbg.drawRect(nx,ny,sx,sy) ;
			fbg.setColor(tcol) ;
		}
	}
	
	
	//フォント表示
	protected static final void drawFontChar(int c,int px,int py)
	{
		// 0-15 16-31 x , y
		//文字コードそのもの
		px = px  + (px >> 1)+ 0 ;
		// Game units are scaled by 1.5, so (10,20) becomes (15,30).
		py = py + (py >> 1) + 0;

		
		// The clip admits one cell, and the sheet is shifted so glyph c, at column c & 0xf and row
		// c >> 4 of 12-pixel cells, lands in it. Example: c=0x41 shifts the sheet left 12 and up
		// 48.
		fbg.setClip(px,py,fontWidth,fontHeight) ;
		fbg.drawImage(font,px - ((c & 0xf) * fontWidth),py - ((c >> 4) * fontHeight),0) ;	
		// Resets the clip to the 176 by 180 game area that paint sets, not to the caller's earlier
		// clip.
		fbg.setClip(0,0,176,180) ;
	}
	/**
	 * Draws a dot two pixels wide and one high in colour c at 1.5 times (px,py), then restores the
	 * previous colour.
	 */
	protected static final void drawDot(int c,short px,short py){

		int tcol = fbg.getColor() ;
		fbg.setColor(c);
		
		fbg.fillRect(px + (px >> 1),py + (py >> 1),2,1) ;
		
		fbg.setColor(tcol) ;
		
	}
	protected static final void drawLaserToFrameBuffer(int c,int px,int py,int lngX) {	
		int temp = fbg.getColor();
		fbg.setColor(c);
		int sx = px  + (px >> 1);
		int sy = py + (py >> 1);
		
		// The end point is scaled like the start: px=10 with lngX=20 runs from x 15 to 45.
		fbg.drawLine(sx,sy,px+lngX+(px+lngX>>1),sy);

		fbg.setColor(temp);
		
	}
	protected static final void drawTM()
	{
		// Fixed screen position (150, 51).
		int _tm_x = 177-27- 0 ;
		int _tm_y = 47-8 + 12;

		fbg.drawImage(tm,_tm_x,_tm_y,0) ;
		
	}
	
	protected static final void drawSKW(int py)
	{
	    // Centres the image horizontally on x=90; only py is scaled by 1.5.
	    int px = 90 - skw.getWidth()/2;
		fbg.drawImage(skw,px,py + (py >> 1),0) ;
		
	}
	
	
	
//被オーバーライドメソッド

	public synchronized void paint(Graphics g)
	{
		// Must come first, because upaint and the static helpers draw through fbg.
		fbg = g;

		// Limits game drawing to the top 176 by 180 pixels; the area below is the soft-key bar.
		fbg.setClip(0,0,176,180) ;
		// Subclasses draw the frame here. They receive the virtual buffer's Graphics, while screen
		// drawing goes through fbg.
		upaint(vbg) ;
		//ソフトキーの描画
		drawSoftKeys(g) ;
	}	
	/**
	 * Empty hook that subclasses override to draw each frame.
	 */
	protected void upaint(Graphics g)
	{
	}
	protected void resetKeys()
	{
        // Reset key state
        keyState = 0;
	}
	/**
	 * Marks the sequence dead when the clock reads at or before CHEAT_CODE_DOB or more than 60
	 * days after it. Until this runs, hasCheatCodeTimedOut stays false and keys are accepted.
	 */
	protected void CheckForCheatCodeTimeOut()
	{
		if ((System.currentTimeMillis() <= CHEAT_CODE_DOB) || ((System.currentTimeMillis()-CHEAT_CODE_DOB) > CHEAT_CODE_TIMEOUT_INTERVAL)){
        	hasCheatCodeTimedOut = true; 
		}
	}
 	
	/**
	 * A matching key advances cheatCodeIndex. A wrong key resets it to 0 and is not itself
	 * compared with the first entry, so it cannot begin a new attempt.
	 */
	private void AddKeyToCheatCodeSequence(int keyCode) {
		
		if ( hasCheatCodeTimedOut ) return; // After timeout cheatcodemechanism is dead
		
		if (cheatCode[cheatCodeIndex] == keyCode) { // Check incoming key against cheat-code
			if (cheatCodeIndex == cheatCode.length-1) { // Reached end of cheat-code
				isCheatModeActive = !isCheatModeActive; // Toggle cheatmode
				flashScreen = true; // set screen flash on 
				// Completing the sequence toggles the mode, so entering it again turns cheat mode
				// back off.
				cheatCodeIndex = 0;
			}
			else cheatCodeIndex++;
		}
		else cheatCodeIndex = 0; // Reset because of wrong key
	}
	protected void keyPressed(int keyCode)
	{

		// Every key, soft keys included, passes through the sequence first.
		AddKeyToCheatCodeSequence(keyCode);
		
		switch (keyCode)
		{
			// Soft keys run the stored command; a null slot is passed on to commandAction as null.
			case KEY_SOFTKEY1:
				bInvalidateCommandRect = true ;
				commandAction(ucmds[0],null) ;
				break ;
			case KEY_SOFTKEY2:
				bInvalidateCommandRect = true ;
				commandAction(ucmds[1],null) ;
				break ;
				
			case KEY_NUM0:
				keyState |= 1 << 0;
				break;
			case KEY_NUM1:
				keyState |= 1 << 1;
				break;
			case KEY_NUM2:
				keyState |= 1 << 2;
				break;
			case KEY_NUM3:
				keyState |= 1 << 3;
				break;
			case KEY_NUM4:
				keyState |= 1 << 4;
				break;
			case KEY_NUM5:
				keyState |= 1 << 5;
				break;
			case KEY_NUM6:
				keyState |= 1 << 6;
				break;
			case KEY_NUM7:
				keyState |= 1 << 7;
				break;
			case KEY_NUM8:
				keyState |= 1 << 8;
				break;
			case KEY_NUM9:
				keyState |= 1 << 9;
				break;
			
			case KEY_POUND:
				keyState |= 1 << 11;
				break;
			case KEY_STAR:
				keyState |= 1 << 10;
				break;	

		}
		// Runs after the key-code switch, so one key can set both a digit bit and a game-action
		// bit when getGameAction maps it to an action.
		switch (getGameAction(keyCode)) {
		 case UP:
			 keyState |= 1 << 12;
			 	break;
		 case LEFT:
			 keyState |= 1 << 13;
				break;
		 case RIGHT:
			 keyState |= 1 << 14;
				break;
		 case DOWN:
			 keyState |= 1 << 15;
				break;
		 case FIRE:
			 keyState |= 1 << 16; // FIRE
				break;
		}
	
	}
	
	/**
	 * Clears the bits keyPressed set; soft keys set no bit, so nothing is cleared for them.
	 */
	protected void keyReleased(int keyCode)
	{
	       switch (keyCode)
	        {
	            case KEY_NUM0:
                keyState &= ~(1 << 0);
                break;
	            case KEY_NUM1:
                    keyState &= ~(1 << 1);
                    break;
	            case KEY_NUM2:
                keyState &= ~(1 << 2);
                break;
	            case KEY_NUM3:
                keyState &= ~(1 << 3);
                break;
	            case KEY_NUM4:
                keyState &= ~(1 << 4);
                break;
	            case KEY_NUM5:
                keyState &= ~(1 << 5);
                break;
	            case KEY_NUM6:
                keyState &= ~(1 << 6);
                break;
	            case KEY_NUM7:
                keyState &= ~(1 << 7);
                break;
	            case KEY_NUM8:
                keyState &= ~(1 << 8);
                break;
	            case KEY_NUM9:
                keyState &= ~(1 << 9);
                break;
	            case KEY_STAR:
                keyState &= ~(1 << 10);
                break;        
	            case KEY_POUND:
                keyState &= ~(1 << 11);
                break;
	        }

	        switch ( getGameAction(keyCode)) 
	        {
		       case UP:
		    	           keyState &= ~(1 << 12);
		    	           break;
	            case LEFT:
	                   keyState &= ~(1 << 13);
	                   break;
	           case RIGHT:
	                   keyState &= ~(1 << 14);
	                   break;
	           case DOWN:
	                   keyState &= ~(1 << 15);
	                   break;
	           case FIRE:
	                   keyState &= ~(1 << 16);
	                   break;
	        }
		
	}
	
	/**
	 * Empty by default; keyPressed calls it with a null Displayable, so overrides must not rely on
	 * d.
	 */
	public void commandAction(Command c, Displayable d){

	}
	/**
	 * Commands are kept in ucmds for drawSoftKeys rather than passed to super.addCommand. A later
	 * command of the same group replaces the earlier one, and types not listed are ignored.
	 */
	public void addCommand(Command cmd) {
		
		 if ( cmd!= null ) {
	            switch ( cmd.getCommandType()) {
			  case Command.BACK:
			  case Command.CANCEL:
			  case Command.HELP:
			  case Command.STOP:
			  case Command.EXIT:
				  ucmds[1] = cmd;
				  break ;
	
			  case Command.SCREEN:
			  case Command.OK:
			  case Command.ITEM:
				 ucmds[0] = cmd;
				break;
			}
		}
		bInvalidateCommandRect = true ;
	}
	
	public void removeCommand(Command cmd)
	{
		// Compared by reference; a command in neither slot changes nothing.
		if (cmd == ucmds[0]) ucmds[0] = null ;
		else if (cmd == ucmds[1]) ucmds[1] = null ;
		bInvalidateCommandRect = true ;
	}
	//描画用メソッド群
	
	Font softkeyFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);

	protected void drawSoftKeys(Graphics _g)
	{

		// The bar starts at y=180, just below the game area.
		int offsetY = 180;
		_g.setFont(softkeyFont);
		// The clip covers only the bar, from y=180 to the bottom of the canvas.
		_g.setClip(0,offsetY,176,getHeight()-offsetY) ;
		
		// A 2-pixel white line, then 38 pixels of black.
		_g.setColor(0xffffff) ;
		_g.fillRect(0,offsetY,176,2) ;				//rgb:255,255,255;
		_g.setColor(0x000000) ;
		_g.fillRect(0,offsetY + 2,176,38) ;			//rgb:0,0,0;
		_g.setColor(0xbbccff) ;								//rgb:187,204,255;
		if (ucmds[0] != null)
		{
			// The label is centred vertically in the space below the line. Example: on a canvas
			// 220 high that space is 38 pixels, so the text top is 182 + 19 minus half the font
			// height.
			_g.drawString(ucmds[0].getLabel(),4,offsetY+2+(getHeight()-offsetY-2)/2-softkeyFont.getHeight()/2,0) ;
		}
		
		if (ucmds[1] != null)
		{
			// The right label ends at x 176.
			int str_width = softkeyFont.stringWidth(ucmds[1].getLabel()) ;
			_g.drawString(ucmds[1].getLabel(),176-str_width,offsetY+2+(getHeight()-offsetY-2)/2-softkeyFont.getHeight()/2,0) ;
		}
		
		bInvalidateCommandRect = false ;
	}
}
