/*
 * Runs the game on one full-screen canvas. A thread asks for a repaint about 25 times a second,
 * and paint switches on screenState to draw one of these: the splash sequence, the main menu and
 * its pages, the scrolling tile map with NPCs, player and dialogs, the status page, or the item,
 * shop, battle or end screen. The key handlers only set held flags and menu state. Walking happens
 * inside paint while a direction flag is held, and walking into a non-zero collision tile calls
 * triggerEvent, which shows a dialog, starts a battle or loads another map. When the last dialog
 * page closes, updateQuest moves questStage through scripted scenes. Progress is kept in one
 * 45-byte record that saveGame writes and loadGame reads.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.GameMidlet;

/**
 * Extends FullCanvas, so the whole 128 by 128 display, soft key area included, is drawn here. The
 * same instance is the Runnable behind the frame loop, and it is passed to BattleScreen and
 * ItemMenu when they are built.
 */
public final class GameScreen extends FullCanvas implements Runnable 
{
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); //定义字体
    /**
     * Measured from one CJK glyph. Every centering expression of the form (128 - n * charWidth) /
     * 2 assumes that each character in a label has this width.
     */
    public byte charWidth;                                                         //字体宽度
    /**
     * Used as the line spacing inside dialogs and to size the dialog boxes.
     */
    public byte charHeight;                                                        //字体高度
    /**
     * While true, paint skips movement and draws the five-entry in-game menu. triggerEvent and
     * updateQuest also refuse to open dialogs while it is true.
     */
    public boolean menuOpen;                                                       //游戏选项菜单打开
    /**
     * True while the main menu shows its item list. False while the settings, help or about page
     * of menuIndex 2, 3 or 4 is shown.
     */
    public boolean menuListShown;                                                  //主菜单列表显示中（否则显示子页面）
    /**
     * Chooses the dialog box position in drawDialog. triggerEvent sets it true on every call, and
     * updateQuest switches it per speaker.
     */
    public boolean dialogAtTop;                                                    //对话框在顶部
    /**
     * Read only when dialogAtTop is false. It then picks a one-line box shifted right. The
     * constructor clears it.
     */
    public boolean dialogNarrow;                                                   //对话框变窄
    /**
     * Set by the code-12 event while the wolves are not yet spared. It is required by the code-41
     * exit from map 1, and it is saved at byte 33.
     */
    public boolean receivedHermitBlessing = false;                                 //领取隐者祝福
    /**
     * Set by the code-13 event. When true, map warps stamp battle tiles into the new map and map 6
     * places the code-14 NPC. Saved at byte 34.
     */
    public boolean talkedToVampire = false;                                        //跟吸血鬼领主谈过话
    /**
     * Set by the code-85 event. It removes the code-85 NPC on the next load of map 6 and changes
     * the code-12 and code-13 dialogs. Saved at byte 35.
     */
    public boolean wolvesSpared = false;                                           //放过狼群
    /**
     * Set by the code-14 event. The next load of map 1 then places the code-84 NPC instead of the
     * code-11 one. Saved at byte 36.
     */
    public boolean metVampireLord = false;                                         //遇到吸血鬼领主
    /**
     * Set by the first code-84 event, so that its dialog and battle start only once. Saved at byte
     * 37.
     */
    public boolean metGod = false;                                                 //遇到神
    /**
     * Holds one of the SCREEN_ constants. SCREEN_RESUME returns to savedMode on the left soft key
     * or FIRE.
     */
    public byte screenState;                                                       //游戏状态
    /**
     * Ranges over 0 to 5 and wraps both ways on left and right while the main menu is shown.
     */
    public byte menuIndex;                                                         //主菜单光标
    /**
     * Ranges over 0 to 4, wraps on up and down, and indexes menuLabels while the in-game menu is
     * open.
     */
    public byte menuCursor;                                                        //游戏中菜单光标
    /**
     * updatePlayerFrame advances the walk frame on every second step, and this counter paces that.
     */
    public byte animTick;                                                          //人物动画计时
    /**
     * In getTile, collision tile 42 reports its own code only while this is positive. Otherwise
     * the tile reads as -1.
     */
    public byte keyCount;
    /**
     * Scratch value for the ground tile that drawMap is drawing.
     */
    public byte tileValue;
    /**
     * Counts splash frames from 0 to 90. Images load at 0, 30 and 60, and the main menu opens on
     * the frame after 89.
     */
    public byte splashTick;                                                        //载入画面帧数
    /**
     * Help page scroll in 15-pixel rows, clamped to 0 through 14 by the up and down handlers.
     */
    public byte scrollIndex = 0;                                                   //帮助画面滚动行数
    /**
     * Both drawDialog and this field reset the box corner on every frame, so assignments elsewhere
     * do not last.
     */
    public byte dialogX;                                                           //对话框左边坐标
    public byte dialogY;                                                           //对话框顶边坐标
    /**
     * Entry 3 is also the label of main menu item 1, so changing it renames both.
     */
    public String[] menuLabels = {"属性","物品","保存","继续","菜单"};             //主菜单标签
    /**
     * Seeded from the clock in the constructor.
     */
    public Random random;
    /**
     * The first Graphics that paint receives. loadMap and drawStatusPanel draw through it
     * directly, and loadMap skips its loading message while this is still null.
     */
    public Graphics graphics;                                                      //画笔
    /**
     * Set by loadMap before NPC setup, so setupMapNpcs switches on the map being loaded. Saved at
     * byte 14.
     */
    public byte currentMap;                                                        //当前地图
    /**
     * Set equal to currentMap after every map load. While triggerEvent runs, it therefore names
     * the map being left, and the exit codes use it to choose the arrival point.
     */
    public byte lastMap;                                                           //上一张地图
    /**
     * Map size in tiles, read as signed bytes from the map file. A map can therefore be at most
     * 127 tiles wide or high.
     */
    public byte mapWidth;                                                          //地图宽度
    public byte mapHeight;                                                         //地图高度
    /**
     * 1 up, 2 down, 3 left, 4 right. The order of the held-key tests in paint sets this value.
     */
    public byte playerDir;                                                         //人物方向
    /**
     * Column of the 20-pixel-wide frame in the hero strip. Frames 0 to 2 face up, 3 to 5 down, 6
     * to 8 left and 9 to 11 right.
     */
    public byte playerFrame;                                                       //人物动画帧数
    /**
     * Position of the sprite's top-left corner in map pixels. The tile column is playerX >> 4,
     * because tiles are 16 pixels.
     */
    public int playerX;                                                            //人物X坐标
    public int playerY;                                                            //人物Y坐标
    /**
     * Top-left corner of the 128-pixel view in map pixels. drawMap recomputes it each frame from
     * the player position.
     */
    public int cameraX;                                                            //camera的X坐标
    public int cameraY;                                                            //camera的Y坐标
    /**
     * drawMap fills these four fields with the tile range it draws, which includes a one-tile
     * margin on each side.
     */
    public int viewStartX = 0;                                                     //显示图块的起始X坐标
    public int viewStartY = 0;                                                     //显示图块的起始Y坐标
    public int viewEndX = 0;                                                       //显示图块的最后X坐标
    public int viewEndY = 0;                                                       //显示图块的最后Y坐标
    /**
     * Pixel distance from the first drawn tile to the camera edge. drawMap translates the Graphics
     * by its negative.
     */
    public int offsetX = 0;                                                        //跟camera的X坐标的偏移量
    public int offsetY = 0;                                                        //跟camera的Y坐标的偏移量
    /**
     * Row-major plane, indexed x + y * mapWidth. A value v draws tileImages[v - 1], and 0 draws
     * nothing.
     */
    public byte[] groundLayer;                                                     //地面图块图层
    /**
     * Row-major like groundLayer. movePlayer reads it only to decide when to snap the player to a
     * tile edge.
     */
    public byte[] objectLayer;                                                     //物品图层
    /**
     * Column-major tileGrid[x][y]. A value of 0 is walkable. Any other value blocks movement and
     * is passed to triggerEvent as an event code.
     */
    public byte[][] tileGrid;                                                      //碰撞检测地图
    /**
     * One row per NPC: tile x, tile y, frame column in npcImage, and the event code that is also
     * written into tileGrid at that tile.
     */
    public byte[][] npcs;                                                          //NPC信息
    /**
     * Four one-byte flags. In updateQuest, a value of 1 at index 0 or 1 opens the shop. In
     * getTile, a positive value at index 3 unlocks tile 48.
     */
    public byte[][] flags;                                                         //标志
    /**
     * Story stage. triggerEvent and updateQuest read and advance it, and it is saved at byte 31.
     */
    public byte questStage;                                                        //任务阶段
    /**
     * While true, paint draws the dialog and skips movement. The left soft key and FIRE then only
     * turn pages.
     */
    public boolean dialogActive;                                                   //对话框激活
    public boolean leftHeld;                                                       //左键被按
    public boolean rightHeld;                                                      //右键被按
    public boolean upHeld;                                                         //上键被按
    public boolean downHeld;                                                       //下键被按
    /**
     * Set by both the left soft key and FIRE. drawDialog consumes it as a page-turn request.
     */
    public boolean softKeyLeftHeld;                                                //左软键被按
    public boolean softKeyRightHeld;                                               //右软键被按
    /**
     * Lines separated by '~'. The text starts with a '~', and each later '~' ends one line.
     */
    public String dialogText;                                                      //对话框文字buffer
    /**
     * Number of '~' characters in dialogText, counted by showDialog. A dialog closes once
     * dialogPage reaches it.
     */
    public byte dialogPageCount;                                                   //对话框页数
    /**
     * Number of the '~' after which the shown page starts. It begins at 1 and grows by 2, because
     * each page shows two lines.
     */
    public byte dialogPage;                                                        //当前页数
    /**
     * The screen state that SCREEN_RESUME returns to.
     */
    public byte savedMode;                                                         //记住当前状态
    /**
     * Scratch tile coordinates of the probe tile in movePlayer.
     */
    public int tileX = 0;                                                          //图块X坐标
    public int tileY = 0;                                                          //图块Y坐标
    /**
     * The short stats below are saved as a low byte at bytes 3 to 11 and a high byte at bytes 38
     * to 44.
     */
    public short experience;                                                       //经验
    public short maxExperience;                                                    //最高经验
    public short gold;                                                             //金钱
    public byte level;                                                             //等级
    public byte attack;                                                            //攻击力
    public byte defense;                                                           //防御力
    public short faith;                                                            //信仰
    public short maxFaith;                                                         //最高信仰
    public short holyPower;                                                        //圣灵力
    public short maxHolyPower;                                                     //最高圣灵力
    public byte weaponId;                                                          //武器编号
    public byte armorId;                                                           //衣服编号
    /**
     * Horizontal strip of 16-pixel tiles. It is cut up and released in loadTileImages.
     */
    public Image mapImage;                                                         //地图元件图片
    /**
     * 77 tiles, indexes 0 to MAX_TILE, so ground values 1 to 77 can be drawn.
     */
    public Image[] tileImages;                                                     //地图元件
    public Image splashImage;                                                      //载入画面图片
    /**
     * Released when a game starts or continues, and reloaded each time control returns to the main
     * menu.
     */
    public Image menuImage;                                                        //菜单图片
    /**
     * Strip of 20 by 30 walking frames. drawPlayer shows one frame through a clip window.
     */
    public Image heroImage;                                                        //主角图片
    /**
     * Strip of NPC frames, selected per NPC by npcs[n][2].
     */
    public Image npcImage;                                                         //NPC图片
    public Thread gameThread;                                                      //执行绪
    public ItemMenu itemMenu;                                                      //物品界面和管理
    public BattleScreen battleView;                                                //战斗界面和管理
    public GameMidlet midlet;                                                      //主程序
    /**
     * Holds the frame start time, then is overwritten in place with the elapsed time of the same
     * pass.
     */
    public long frameStartTime;                                                    //每一帧开始的时间
    /**
     * Left null when the tone resource fails to load. Each play call checks for that.
     */
    public static Sound sound;
    /**
     * The camera size equals the 128-pixel screen, and sprites are 20 by 30 pixels.
     */
    private final int CAM_WIDTH = 128, CAM_HEIGHT = 128, TILE_SIZE = 16, PLAYER_WIDTH = 20, PLAYER_HEIGHT = 30;
    /**
     * The dialog constants are text insets in pixels from the box corner.
     */
    private final byte MAX_TILE = 76, DIALOG_LEFT = 4, DIALOG_TOP = 4, DIALOG_NARROW_LEFT = 44;
    static final byte SCREEN_MAP = 0, SCREEN_SPLASH = 1, SCREEN_MAIN = 2, SCREEN_STATUS = 3, SCREEN_ITEMS = 4,
                      SCREEN_END = 5, SCREEN_RESUME = 6, SCREEN_BATTLE = 7, SCREEN_SHOP = 8;
    /**
     * Layer codes for getTile. Layer 1, the ground layer, is used as a literal.
     */
    private final byte LAYER_OBJECT = 2, LAYER_COLLISION = 3;
    /**
     * The order of setup matters. Tiles are cut from map.png before BattleScreen and ItemMenu are
     * built, and the thread starts last, so the first repaint finds every field set.
     */
    public GameScreen(GameMidlet g)
    {
        dialogNarrow = false;
        // A single CJK glyph is measured, so that Chinese labels can be centered by character
        // count.
        charWidth  = (byte)font.stringWidth("爱");
        charHeight = (byte)font.getHeight();
        try{
             // If the tone cannot be read, the exception is swallowed and sound stays null.
             sound = loadSound("/res/c.ott");
        } catch (Exception e) {}
        mapImage = loadImage("map");
        // Needs mapImage, loaded on the line above, and releases it when done.
        loadTileImages();                                             //加载地图元件
        battleView = new BattleScreen(this);
        itemMenu = new ItemMenu(this);
        // Seeded with the current time, so each run gets a different sequence.
        random   = new Random(System.currentTimeMillis());         //随机数
        screenState = SCREEN_SPLASH;                               //设置screen状态为SPLASH
        midlet    = g;
        gameThread = new Thread(this);                             //创建执行绪开始游戏
        gameThread.start();
    }
   /**
    * Reads a resource twice, once to learn its length and once to fill an exact-size buffer.
    */
   private Sound loadSound(String filename)throws Exception
   {
		byte probe[] = new byte[100];
		InputStream in = this.getClass().getResourceAsStream(filename);
		// read returns how many bytes this one call delivered, and the probe holds at most 100.
		// That count sizes the array for the second read.
		int size = in.read(probe);   //先读一次取得长度（最多100字节）
		in.close();
		
		byte song[] = new byte[size];
		in = this.getClass().getResourceAsStream(filename);
		in.read(song);
		in.close();
		
		// Format code 1 is Sound.FORMAT_TONE, the tone format of the Sound API.
		return new Sound(song, 1);
    }
    /**
     * Starts a new game: the player is placed at tile 11,11 facing down, the stats and inventory
     * get their starting values, the story flags are cleared, map 1 is loaded and the quest flags
     * are reset. screenState becomes SCREEN_MAP before the map loads, so the next frame draws the
     * world.
     */
    private void resetGame()
    {
        // 11 tiles * 16 = 176 pixels.
        playerX        = 11 * TILE_SIZE;
        playerY        = 11 * TILE_SIZE;
        maxExperience  = 5;
        experience     = 0;
        playerDir      = 2;
        // Frame 3 is the first down-facing frame, which matches playerDir 2.
        playerFrame    = 3;
        gold      = 50;
        weaponId        = 1;
        armorId         = 1;
        level           = 1;
        holyPower       = 50;
        maxHolyPower    = 50;
        faith           = 100;
        maxFaith        = 100;
        defense         = 5;
        attack          = 5;
        screenState     = SCREEN_MAP;
        // Clears all four weapon and armor slots and gives each of the two potion kinds a count of
        // 3.
        for (int i = 0; i < 4; i++)
        {
            itemMenu.weaponSlots[i][0] = 0;
            itemMenu.armorSlots[i][0]  = 0;
            if(i < 2)
            {
                itemMenu.potionCounts[i][0] = 3;
            }
        }
        // Slot 0 holds item 1, which matches weaponId and armorId 1 set above.
        itemMenu.weaponSlots[0][0] = 1;
        itemMenu.armorSlots[0][0]  = 1;
        // The story starts afresh; setupMapNpcs reads these flags while map 1 loads.
        receivedHermitBlessing = false;
        talkedToVampire = false;
        wolvesSpared = false;
        metVampireLord = false;
        metGod = false;
        try
        {
            // A failed load is only logged, and the reset goes on.
            loadMap(1);
        } catch(Exception ex)
        {
        	System.out.println("load map is Error.");
        }
        // Makes the first warp out of map 1 see map 1 as the map being left.
        lastMap = currentMap;
        // Rebuilt after the map loads. getTile reads index 3 for tile 48 once the player starts
        // walking.
        flags         = new byte[4][1];
        for (int i = 0; i < flags.length; flags[i][0] = 0, i++);
        questStage    = 0;
    }
	/**
	 * Reads /res/map<N>.map: a width byte, a height byte, and then three planes of width * height
	 * bytes for ground, objects and collision, each in row-major order. For example, a 30 by 20
	 * map is 2 + 3 * 600 = 1802 bytes. Any IOException, including an EOFException from a short
	 * file, goes to the caller.
	 */
	private void loadMap(int mapNo) throws IOException
	{
        // After the first paint, a loading message is drawn straight to the cached Graphics,
        // because the read blocks the frame loop.
        if (graphics != null)
        {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, 128, 128);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("加载中...", 44, 65, Graphics.TOP | Graphics.LEFT);
        }
        repaint();
        // Set before anything else, so setupMapNpcs below switches on the new map number.
        currentMap = (byte)mapNo;
        DataInputStream mapFile = new DataInputStream(this.getClass().getResourceAsStream("/res/map" + mapNo + ".map"));    //按地图编号组成档名
        mapWidth   = mapFile.readByte();                                                                                 //读地图档的宽
        mapHeight  = mapFile.readByte();                                                                                 //读地图档的高
        
        // The old arrays are dropped before System.gc, so their memory can be reclaimed before the
        // new ones are allocated.
        if (groundLayer != null)
        {
            groundLayer = null;
        }
        if (objectLayer != null)
        {
            objectLayer = null;
        }
        if (tileGrid != null)
        {
            tileGrid = null;
        }
        System.gc();
        Thread.yield();
        groundLayer = new byte[mapWidth * mapHeight];
        objectLayer = new byte[mapWidth * mapHeight];
        tileGrid   	= new byte[mapWidth][mapHeight];
        // The collision plane is read into a flat buffer first, because the file is row-major and
        // tileGrid is indexed [x][y].
        byte[] mapTempGrid = new byte[mapWidth * mapHeight];
        mapFile.readFully(groundLayer, 0, groundLayer.length);                                                                //载入地面图层地图档
        mapFile.readFully(objectLayer, 0, objectLayer.length);                                                                //载入物品图层地图档
        mapFile.readFully(mapTempGrid, 0, mapTempGrid.length);                                                                //载入碰撞检测图层地图档
        for (int x = 0; x < mapWidth; x++)
        {
            for (int y = 0; y < mapHeight; y++)
            {
                // Transposes the plane. In a map 30 wide, tile x 3, y 2 comes from index 3 + 2 *
                // 30 = 63.
                tileGrid[x][y]= mapTempGrid[x + y * mapWidth];                                                           //读取碰撞检测图层数据
            }
        }
        mapFile.close();                                                                                                 //关闭地图档
        System.gc();
        // Runs last, because it writes NPC event codes into the tileGrid just built. Callers that
        // stamp tiles after loadMap write on top of both.
        setupMapNpcs();


    }
    /**
     * Places the NPCs of maps 1, 5 and 6 from the story flags. Each NPC's event code is written
     * into tileGrid at its tile, so walking into it reaches triggerEvent. Every other map, and map
     * 6 once the wolves are spared but before talkedToVampire, keeps npcs null, and drawNpcs then
     * draws nothing.
     */
    private void setupMapNpcs()
    {
        if (npcs != null)
        {
            npcs = null;
        }
        switch(currentMap)
        {
            case 1:
            // Row 1 is the code-15 NPC at tile 1,8, and row 0 is filled by one of the two branches
            // below.
            npcs = new byte[2][4];                                                                                      //定义NPC X,y坐标、图像帧、图块编号
            npcs[1][0] = 1;
            npcs[1][1] = 8;
            npcs[1][2] = 4;
            npcs[1][3] = 15;
            tileGrid[1][8] = 15;                                                                               	        //在碰撞检测中加入NPC
            // Code 99 makes these two edge tiles an exit. With lastMap 1, triggerEvent takes it to
            // map 3.
            tileGrid[0][10] = 99;
            tileGrid[0][11] = 99;
            // Before metVampireLord, row 0 is the code-11 NPC. Afterwards, the same tile 11,9
            // holds the code-84 NPC with frame 5.
            if (!metVampireLord)                                                                                         //如果吸血鬼领主还没出现
            {
                npcs[0][0] = 11;
                npcs[0][1] = 9;
                npcs[0][2] = 2;
                npcs[0][3] = 11;
                tileGrid[11][9] = 11;                                                                                   //在碰撞检测中加入NPC
            }
            if (metVampireLord)                                                                                          //如果遇到吸血鬼领主
            {
                npcs[0][0] = 11;
                npcs[0][1] = 9;
                npcs[0][2] = 5;
                npcs[0][3] = 84;
                tileGrid[11][9] = 84;                                                                                   //在碰撞检测中加入NPC
                return;
            }
                break;
            case 5:
                npcs = new byte[1][4];
                npcs[0][0] = 23;
                npcs[0][1] = 12;
                npcs[0][2] = 3;
                npcs[0][3] = 12;
                tileGrid[23][12] = 12;                                                                                  //在碰撞检测中加入NPC
                // These exit tiles on map 5 lead back to map 3 through the lastMap == 5 branch of
                // case 99.
                tileGrid[29][12] = 99;
                tileGrid[29][13] = 99;
            break;
            case 6:
                // When both blocks run, the second array replaces the first, but the code 85
                // already written at 15,4 stays in tileGrid.
                if (!wolvesSpared)
                {
                    npcs = new byte[1][4];
                    npcs[0][0] = 15;
                    npcs[0][1] = 4;
                    npcs[0][2] = 1;
                    npcs[0][3] = 85;
                    tileGrid[15][4] = 85;                                                                               //在碰撞检测中加入NPC
                }
                if (talkedToVampire)                                                                                     //如果跟吸血鬼领主谈过话
                {
                    npcs = new byte[1][4];
                    npcs[0][0] = 10;
                    npcs[0][1] = 17;
                    npcs[0][2] = 4;
                    npcs[0][3] = 14;
                    tileGrid[10][17] = 14;                                                                              //在碰撞检测中加入吸血鬼领主
                }
            break;
        }
    }
    /**
     * Cuts MAX_TILE + 1 = 77 tiles from consecutive 16-pixel columns of map.png. Tile i comes from
     * x offset i * 16, so tile 5 starts at pixel 80.
     */
    private void loadTileImages()
    {
        tileImages = new Image[MAX_TILE + 1];
        for (int i = 0; i < MAX_TILE + 1; i++)
        {
            tileImages[i] = extractTile(mapImage, i * TILE_SIZE);
        }
        // Only the cut tiles are kept, and the full strip is released.
        mapImage = null;                                                                                             //释放地图元件图片
        System.gc();
    }
	/**
	 * Makes a 16 by 16 mutable image filled with ARGB 0, which is fully transparent, and draws the
	 * source shifted left by offset. Only source columns offset to offset + 15 land in it, and
	 * transparent source pixels stay transparent.
	 */
	private static Image extractTile(Image sourceImage, int offset)
	{
		Image tile = DirectUtils.createImage(16, 16, 0);
		Graphics g = tile.getGraphics();
		g.drawImage(sourceImage, -offset, 0, Graphics.LEFT | Graphics.TOP);
		return tile;
	}
	/**
	 * Runs once per frame and does both game logic and drawing. Movement, animation, splash
	 * loading and dialog paging all happen here, so they advance at the frame rate.
	 */
	public final void paint(Graphics g)
    {
        // Caches the first Graphics for the helpers that draw through the field.
        if (graphics == null)
        {
            graphics = g;
        }
        switch (screenState)
        {
            case SCREEN_MAP:
                drawMap(g);
                // The else-if chain gives left priority over right, up and down when several keys
                // are held.
                if ((!dialogActive) && (!menuOpen))
                {
                    if (leftHeld)
                    {
                        playerDir = 3;
                        movePlayer();
                        updatePlayerFrame();
                    } else if (rightHeld)
                    {
                        playerDir = 4;
                        movePlayer();
                        updatePlayerFrame();
                    } else if (upHeld)
                    {
                        playerDir = 1;
                        movePlayer();
                        updatePlayerFrame();
                    } else if (downHeld)
                    {
                        playerDir = 2;
                        movePlayer();
                        updatePlayerFrame();
                    } else
                    {
                    	switch (playerDir)
                    	{
                    		case 1: playerFrame = 0; break;
                    		case 2: playerFrame = 3; break;
                    		case 3: playerFrame = 6; break;
                    		case 4: playerFrame = 9; break;
                    	}
                    }
                }
                if (dialogActive)
                {
                    drawDialog(g);
                }
                if (menuOpen)
                {
                    // The in-game menu box has a 15-pixel row per label, starting at y 12.
                    drawFrame(g, 5, 5, 50, 85);
                    // drawFrame leaves the clip at the box, so it is widened again before the
                    // labels are drawn.
                    g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
                    g.setColor(0xFFFFFF);
                    g.setFont(font);
                    for (int i = 0; i < menuLabels.length; i++)
                    {
                        if (menuCursor == i)
                        {
                            g.setColor(0xFF0000);
                        }
                        g.drawString(menuLabels[i], 15, 12 + i * 15, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0xFFFFFF);
                    }
                }

            break;
        case SCREEN_SPLASH:
            // Ninety frames. Because run sleeps up to 40 ms per pass, the splash lasts at least
            // about 3.6 seconds.
            if(splashTick < 90)
            {
            	
            	if (splashTick == 0)
                {
                	// The menu image is loaded here, early, so the main menu can show it as soon
                	// as the splash ends.
                	splashImage = loadImage("logo"); 
                	menuImage      = loadImage("40menu");
                }
                if (splashTick == 30)
                {
                    splashImage = null; 
                    // The hero and NPC sprites are loaded during the splash, so the map screen
                    // never waits for them.
                    heroImage = loadImage("hero");
                    npcImage  = loadImage("npc");
                    splashImage = loadImage("sp");
                }
                if (splashTick == 60)
                {
                    splashImage = null; 
                    splashImage = loadImage("208"); 
                }

                splashTick++;                                                                                       //游戏MIDLET启动后帧数 + 1
                g.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);                              //画载入画面
                

            }
            else if(splashTick >= 90)
            {
                // Ends the splash: the counter is reset, the list view of the main menu is chosen
                // and the last splash image is released.
                splashTick = 0;
                screenState = SCREEN_MAP;
                menuIndex = 0;
                menuListShown = true;
                splashImage = null;
                System.gc();
                Thread.yield();
                screenState = SCREEN_MAIN;
            }
            break;
        // The main menu shows one item at a time between two arrows, and left and right move
        // menuIndex through 0 to 5. When menuListShown is false, the page of item 2, 3 or 4 is
        // shown instead.
        case SCREEN_MAIN:                                                                                        //如果screen状态是菜单
            if (menuListShown)                                                                                        //主菜单打开
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x000000);
                // Draws a left-pointing triangle 5 pixels left of the label and a right-pointing
                // one 27 pixels right of its start. With a 12-pixel glyph the label starts at x
                // 52, so the arrows sit at 47 and 79.
                g.drawLine((128 - 2 * charWidth) / 2 - 5, 113, (128 - 2 * charWidth) / 2 - 5, 113 + 8);
                g.drawLine((128 - 2 * charWidth) / 2 - 5, 113, (128 - 2 * charWidth) / 2 - 5 - 5, 113 + 4);
                g.drawLine((128 - 2 * charWidth) / 2 - 5 - 5, 113 + 4, (128 - 2 * charWidth) / 2 - 5, 113 + 8);

                g.drawLine((128 - 2 * charWidth) / 2 + 27, 113, (128 - 2 * charWidth) / 2 + 27, 113 + 8);
                g.drawLine((128 - 2 * charWidth) / 2 + 27, 113, (128 - 2 * charWidth) / 2 + 27 + 5, 113 + 4);
                g.drawLine((128 - 2 * charWidth) / 2 + 27, 113 + 8, (128 - 2 * charWidth) / 2 + 27 + 5, 113 + 4);

                g.setColor(0x000000);
                g.setFont(font);
                switch (menuIndex)
                {
                case 0: g.drawString("开始", (128 - 2 * charWidth) / 2, 111, Graphics.TOP | Graphics.LEFT); break;
                // Reuses the in-game label at index 3 for the continue entry.
                case 1: g.drawString(menuLabels[3], (128 - 2 * charWidth) / 2, 111, Graphics.TOP | Graphics.LEFT); break;
                case 2: g.drawString("设置", (128 - 2 * charWidth) / 2, 111, Graphics.TOP | Graphics.LEFT); break;
                case 3: g.drawString("帮助", (128 - 2 * charWidth) / 2, 111, Graphics.TOP | Graphics.LEFT); break;
                case 4: g.drawString("关于", (128 - 2 * charWidth) / 2, 111, Graphics.TOP | Graphics.LEFT); break;
                case 5: g.drawString("退出", (128 - 2 * charWidth) / 2, 111, Graphics.TOP | Graphics.LEFT); break;
                }
                
            }
            else                                                                                                    //按了子菜单项目
            {
                switch (menuIndex)
                {
                // A fixed text page. The left soft key, the right soft key or FIRE returns to the
                // item list.
                case 4:                                                                                             //关于
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0x2AF2FF);
                    g.setFont(font);
                    g.drawString("某某科技", (128 - 4 * charWidth) / 2, 20, 0);
                    g.drawString("客服电话：", (128 - 5 * charWidth) / 2, 20 + 13, 0);
                    g.drawString("000-00000000", (128 - 6 * charWidth) / 2, 20 + 13 * 2, 0);
                    g.drawString("客服EMAIL：", (128 - 5 * charWidth) / 2, 20 + 13 * 3, 0);
                    g.drawString("service@mail.example", (128 - 9 * charWidth) / 2, 20 + 13 * 4, 0);
                    g.setColor(0xFFFFFF);
                    g.drawString("确定", 0, 127, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
                break;
                case 2:                                                                                                     //设置
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0x2AF2FF);
                    g.setFont(font);
                    // The music setting shows and toggles GameMidlet.musicOn, the same flag that
                    // gates sound.play.
                    if (GameMidlet.musicOn)
                    {
                        g.drawString("音乐：开", (128 - 4 * charWidth) / 2, 44, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        g.drawString("音乐：关", (128 - 4 * charWidth) / 2, 44, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawString("更改", 0, 127, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
                break;
                // Help text in 15-pixel rows, shifted up by scrollIndex * 15. Rows below the base
                // text appear only once the scroll passes them. For example, the row at base 145
                // is drawn when scrollIndex > 2 and lands at 145 - 45 = 100 when scrollIndex is 3.
                case 3:                                                                                                  //帮助
                	g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0x2AF2FF);
                    g.setFont(font);
                    // The clip stops 15 pixels above the bottom, so scrolled text never overlaps
                    // the soft key labels.
                    g.setClip(0, 0, 128, 128 - 15);
                    g.drawString("帮助", (128 - 2 * charWidth) / 2, 5 - scrollIndex * 15, 0);
                    g.drawString("游戏简介", (128 - 4 * charWidth) / 2, 25 - scrollIndex * 15, 0);
                    g.drawString("孪生兄弟带着神秘的", (128 - 9 * charWidth) / 2, 40 - scrollIndex * 15, 0);
                    g.drawString("身世继承教皇的力量", (128 - 9 * charWidth) / 2, 55 - scrollIndex * 15, 0);
                    g.drawString("。在杀戮过后发现了", (128 - 9 * charWidth) / 2, 70 - scrollIndex * 15, 0);
                    g.drawString("神的阴谋，由于灵魂", (128 - 9 * charWidth) / 2, 85 - scrollIndex * 15, 0);
                    g.drawString("的特殊，结合了教皇", (128 - 9 * charWidth) / 2, 100 - scrollIndex * 15, 0);
                    if (scrollIndex > 0)
                    {
                        g.drawString("的智慧和影之教皇的", (128 - 9 * charWidth) / 2, 115 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 1)
                    {
                        g.drawString("的力量，向神发起了", (128 - 9 * charWidth) / 2, 130 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 2)
                    {
                        g.drawString("挑战。", (128 - 9 * charWidth) / 2, 145 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 3)
                    {
                        g.drawString("", (128 - 9 * charWidth) / 2, 160 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 4)
                    {
                        g.drawString("", (128 - 9 * charWidth) / 2, 175 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 5)
                    {
                        g.drawString("游戏类型：", (128 - 5 * charWidth) / 2, 190 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 6)
                    {
                        g.drawString("情景-角色扮演类", (128 - 8 * charWidth) / 2, 205 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 7)
                    {
                        g.drawString("", (128 - 9 * charWidth) / 2, 220 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 8)
                    {
                        g.drawString("", (128 - 4 * charWidth) / 2, 235 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 9)
                    {
                        g.drawString("按键帮助：", (128 - 5 * charWidth) / 2, 250 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 10)
                    {
                        g.drawString("用上下左右或2、4、", (128 - 9 * charWidth) / 2, 265 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 11)
                    {
                        g.drawString("6、8键可以玩家移动", (128 - 9 * charWidth) / 2, 280 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 12)
                    {
                        g.drawString("方向。5键或者中键", (128 - 9 * charWidth) / 2, 295 - scrollIndex * 15, 0);
                    }
                    if (scrollIndex > 13)
                    {
                        g.drawString("可以攻击和对话。", (128 - 8 * charWidth) / 2, 310 - scrollIndex * 15, 0);
                    }

                    
                    g.setColor(0xFFFFFF);
                    // Switches the clip to the bottom strip, where the scroll arrows and soft key
                    // labels go.
                    g.setClip(0, 128 - 15, 128, 20);
                    // A down arrow shows while more text lies below (scrollIndex < 14), and an up
                    // arrow once the page has scrolled.
                    if (scrollIndex < 14)
                    {
                        g.drawLine(57, 115, 59, 115 + 8);
                        g.drawLine(61, 115, 59, 115 + 8);
                        g.drawLine(57, 115, 61, 115);
                    }
                    if (scrollIndex > 0)
                    {
                        g.drawLine(65, 115 + 8, 65 + 4, 115 + 8);
                        g.drawLine(65, 115 + 8, 67, 115);
                        g.drawLine(67, 115, 67 + 2, 115 + 8);
                    }
                    g.drawString("确定", 0, 127, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
                break;
                }
            }
            break;
        case SCREEN_STATUS:
            // drawStatusPanel draws through the cached graphics field rather than g.
            drawStatusPanel();
        break;
        case SCREEN_ITEMS:
            itemMenu.paintItemMenu(g);
        break;
        // Scripted battles in updateQuest set noEscape, and it is cleared here.
        case SCREEN_END:
        	battleView.noEscape = false;	
            g.setColor(0x000000);
            g.setClip(0, 0, 128, 128);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString("游 戏 结 束", 30, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString("确定", 0, 110, Graphics.TOP | Graphics.LEFT);
            break;
        case SCREEN_BATTLE:
            battleView.paint(g);
        break;
        case SCREEN_SHOP:
            itemMenu.paintShopMenu(g);
        break;
        }
    }
    /**
     * Fills the screen and writes the level, paired current and maximum stats, gold, attack and
     * defense in two columns 20 pixels apart. It draws through the graphics field cached by paint.
     */
    private void drawStatusPanel()
    {
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
        graphics.fillRect(0, 0, 128, 128);
        // Keeps the state on the status screen. The left soft key or FIRE returns to the map.
        screenState = SCREEN_STATUS;
        StringBuffer stats = new StringBuffer();
        // drawFrame sets the clip to the box, so the clip is reset after it.
        drawFrame(graphics, 0, 0, CAM_WIDTH, CAM_HEIGHT);
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);

        graphics.drawString("主角: 加塔尼", 0, 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("等级:" + level, 65, 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("信仰:" + faith + "/" + maxFaith, 0, 5 + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("圣灵力:" + holyPower + "/" + maxHolyPower, 65, 5 + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("经验:" + experience + "/" + maxExperience, 0, 5 + 20 + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("金钱:" + gold, 65, 5 + 20 + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("攻击力:" + attack, 0, 5 + 20 + 20 + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("防御力:" + defense, 65, 5 + 20 + 20 + 20, Graphics.TOP | Graphics.LEFT);

        graphics.drawString("确定", 1, 127, Graphics.BOTTOM | Graphics.LEFT);
    }
    /**
     * The soft keys use the FullCanvas key codes -6 (KEY_SOFTKEY1) and -7 (KEY_SOFTKEY2) and are
     * tested before game actions. The left soft key and FIRE run nearly the same menu logic, with
     * these differences: on the map, only the left soft key opens the in-game menu, and only it
     * clears the held flag on choosing items and resets menuIndex on returning to the main menu.
     */
    public final void keyPressed(int key)
    {
        if (key == -6)
        {
            // Set before anything else, so that while a dialog is active this press is left for
            // drawDialog to turn the page.
            softKeyLeftHeld = true;
            switch (screenState)
            {
                case SCREEN_MAP:
                    // While a dialog is active, the press does nothing here except the page
                    // request set above.
                    if (!dialogActive)
                    {
                        if (!menuOpen)
                        {
                            // The first press only opens the menu at entry 0. The break leaves the
                            // screenState switch, so opening and choosing never happen on the same
                            // press.
                            menuOpen = true;
                            menuCursor = 0;
                            break;
                        }
                        switch (menuCursor)
                        {
                            case 0:
                                screenState = SCREEN_STATUS;
                                menuOpen = false;
                            break;
                            case 1:
                                screenState = SCREEN_ITEMS;
                                // Cleared so the press that opened the item screen is not still
                                // marked as held there.
                                softKeyLeftHeld = false;
                                menuOpen = false;
                            break;
                            case 2:
                            	saveGame();

                                menuCursor = 0;
                                menuOpen = false;
                            break;
                            case 3:
                                menuCursor = 0;
                                menuOpen = false;
                            break;
                            // Returns to the main menu list, reloading the menu image that was
                            // released when the game started.
                            case 4:
                                menuListShown = true;
                                menuImage = loadImage("40menu");
                                screenState = SCREEN_MAIN;
                                menuOpen = false;
                                menuIndex = 0;
                            break;
                        }
                    }
                break;
                case SCREEN_MAIN: 	  
                    if (menuListShown)                    		//主菜单选中
                    {
                        switch (menuIndex)
                        {
                        // Releases the menu image and starts the tone if music is on. resetGame
                        // then sets SCREEN_MAP.
                        case 0://开始
                            menuImage =null;
                            System.gc();
                            if(GameMidlet.musicOn && sound != null)
                            sound.play(1);
                            resetGame();
                            break;
                        case 1://继续
                            menuIndex = 0;
                            menuImage =null;
                            System.gc();
                            // Restores the saved game, or starts a new one when loading fails.
                            // screenState is set to the map afterwards, because loadGame does not
                            // set it.
                            continueOrReset();
                            if(GameMidlet.musicOn && sound != null)
                            sound.play(1);
                            screenState = SCREEN_MAP;
                            break;
                        case 2://设置
                            menuListShown = false;
                            break;
                        case 3://帮助
                            menuListShown = false;
                            break;
                        case 4://关于
                            menuListShown = false;
                            break;
                        case 5://退出
                            menuIndex = 0;
                            // Tells the platform the MIDlet is finished and then runs its own
                            // destroyApp.
                            midlet.notifyDestroyed();
                            midlet.destroyApp(true);
                        break;
                        }
                    }
                    else 
                    {
                        // Inside a page, the settings page toggles music, and the help and about
                        // pages return to the list at item 0.
                        switch (menuIndex)
                        {
                        case 2:                                                                                 //设置选项被按
                            // paint shows the new value on the next frame.
                            GameMidlet.musicOn = !GameMidlet.musicOn;
                            break;
                        case 3:                                                                                 //帮助选项被按
                            menuListShown = true;
                            menuIndex = 0;
                        break;
                        case 4:                                                                                 //关于选项被按
                            menuListShown = true;
                            menuIndex = 0;
                        break;

                        }

                    }
                break;
                case SCREEN_STATUS:                                                                   //如果screen状态是状态信息
                    screenState = SCREEN_MAP;
                break;
                case SCREEN_END:                                                                      //如果screen状态是游戏结束
                    menuListShown = true;
                    menuIndex = 0;
                    menuImage = loadImage("40menu");
                    screenState = SCREEN_MAIN;
                break;
                case SCREEN_RESUME:
                    screenState = savedMode;
                break;
            }
        } else if (key == -7)
        {
            softKeyRightHeld = true;
            if (screenState == SCREEN_MAIN)
            {
                if (!menuListShown)
                {
                    switch (menuIndex)
                    {
                    case 2:
                        menuListShown = true;
                        menuIndex = 0;
                        break;
                    case 3:
                        menuListShown = true;
                        menuIndex = 0;
                    break;
                    case 4:
                        menuListShown = true;
                        menuIndex = 0;
                    break;
                    }
                }
            }
        } else
        {
            // getGameAction maps both the arrow keys and the device's number-key equivalents to
            // UP, DOWN, LEFT, RIGHT and FIRE.
            switch (getGameAction(key))
            {
                case UP:
                    upHeld = true;
                    if (screenState == SCREEN_MAP)
                    {
                        if (menuOpen)
                        {
                            menuCursor--;
                            // Wraps the cursor: from 0, the decrement gives -1, which becomes 4.
                            menuCursor = menuCursor < 0 ? (byte)4: menuCursor;
                        }
                    }
                    if(screenState == SCREEN_MAIN)
                    {
                        if (!menuListShown && menuIndex == 3)
                        {
                            // Help scrolling applies only while the help page, item 3, is open.
                            scrollIndex--;
                            if (scrollIndex < 0)
                            {
                                scrollIndex = 0;
                            }
                        }
                    }
                break;
                case DOWN:
                    downHeld = true;
                    if (screenState == SCREEN_MAP)
                    {
                        if (menuOpen)
                        {
                            menuCursor++;
                            menuCursor = menuCursor > 4 ? (byte)0 : menuCursor;
                        }
                    }
                    if(screenState == SCREEN_MAIN)
                    {
                        if (!menuListShown && menuIndex == 3)
                        {
                            scrollIndex++;
                            // 14 is the last scroll position, where the final help row is on
                            // screen.
                            if (scrollIndex > 14)
                            {
                                scrollIndex = 14;
                            }

                        }
                    }
                break;
                case RIGHT:
                    rightHeld = true;
                    if(screenState == SCREEN_MAIN)
                    {
                        // On the main menu the index wraps, going from 5 to 0, and from 0 to 5 on
                        // the way left.
                        menuIndex++;
                        if (menuIndex > 5)
                        {
                            menuIndex = 0;
                        }

                    }
                break;
                case LEFT:
                    leftHeld = true;
                    if(screenState == SCREEN_MAIN)
                    {
                        menuIndex--;
                        if (menuIndex < 0)
                        {
                            menuIndex = 5;
                        }
                    }
                break;
                case Canvas.FIRE:
                    // FIRE also sets the left soft key flag, so it turns dialog pages the same
                    // way.
                    softKeyLeftHeld = true;
                    switch (screenState)
                    {
                    case SCREEN_MAP:
                        if (!dialogActive)
                        {
                            // Unlike the left soft key, FIRE does not open the in-game menu. It
                            // only chooses an entry once the menu is open.
                            if (menuOpen)
                            {
                                switch (menuCursor)
                                {
                                case 0:
                                    screenState = SCREEN_STATUS;
                                    menuOpen = false;
                                break;
                                case 1:
                                    screenState = SCREEN_ITEMS;
                                    menuOpen = false;
                                break;
                                case 2:
                                	saveGame();

                                    menuCursor = 0;
                                    menuOpen = false;
                                break;
                                case 3:
                                    menuCursor = 0;
                                    menuOpen = false;
                                break;
                                case 4:
                                    menuListShown = true;
                                    menuImage = loadImage("40menu");
                                    screenState = SCREEN_MAIN;
                                    menuOpen = false;
                                break;
                                }

                            }

                        }
                        break;
                    case SCREEN_MAIN:                                                                    //如果screen状态是菜单
                        if (menuListShown)                                                                    //主菜单选中
                        {
                            switch (menuIndex)
                            {
                            case 0:                                                                             //开始
                                menuImage =null;
                                System.gc();
                                if(GameMidlet.musicOn && sound != null)
                                sound.play(1);
                                resetGame();
                            break;
                            case 1:                                                                         //继续
                                menuIndex = 0;
                                menuImage =null;
                                System.gc();
                                if(GameMidlet.musicOn && sound != null)
                                sound.play(1);
                                continueOrReset();
                                screenState = SCREEN_MAP;
                            break;
                            case 2:                                                                             //设置
                                menuListShown = false;
                            break;
                            case 3:                                                                             //帮助
                                menuListShown = false;
                            break;
                            case 4:                                                                             //关于
                                menuListShown = false;
                            break;
                            case 5:                                                                             //退出
                                menuIndex = 0;
                                midlet.notifyDestroyed();
                                midlet.destroyApp(true);
                            break;
                            }
                        }
                        else                                                                                 //按了子菜单项目
                        {
                            switch (menuIndex)
                            {
                            case 2:                                                                                 //设置选项被按
                                GameMidlet.musicOn = !GameMidlet.musicOn;
                                break;
                            case 3:                                                                                 //帮助选项被按
                                menuListShown = true;
                                menuIndex = 0;
                            break;
                            case 4:                                                                                 //关于选项被按
                                menuListShown = true;
                                menuIndex = 0;
                            break;

                            }

                        }
                    break;
                    case SCREEN_STATUS:                                                                   //如果screen状态是状态信息
                        screenState = SCREEN_MAP;
                    break;
                    case SCREEN_END:                                                                      //如果screen状态是游戏结束
                        menuListShown = true;
                        menuIndex = 0;
                        menuImage = loadImage("40menu");
                        screenState = SCREEN_MAIN;
                    break;
                    case SCREEN_RESUME:
                        screenState = savedMode;
                    break;
                    }
                break;
            }
        }
    }
    /**
     * Clears the held flag of the released key. Releasing FIRE clears the same flag as releasing
     * the left soft key.
     */
    public final void keyReleased(int key)
    {
        if (key == -6)
        {
            softKeyLeftHeld = false;
        } else if (key == -7)
        {
            softKeyRightHeld = false;
        } else
        {
            switch (getGameAction(key))
            {
                case UP:
                    upHeld = false;
                break;
                case DOWN:
                    downHeld = false;
                break;
                case RIGHT:
                    rightHeld = false;
                break;
                case LEFT:
                    leftHeld = false;
                break;
                case Canvas.FIRE:
                    softKeyLeftHeld = false;
                break;
            }
        }
    }
	/**
	 * Frame loop. Each pass requests a repaint, runs garbage collection and yields, then sleeps
	 * for whatever is left of 40 ms. The timing covers only this thread's own work, because
	 * repaint just queues a paint request. If a pass took 15 ms, the thread sleeps 25 ms.
	 */
	public final void run()
	{
		final int FRAME_TIME = 1000 / 25;                     //每一帧的最短时间（毫秒），控制游戏速度
		while (true)
		{
			frameStartTime = System.currentTimeMillis();
			repaint();
			System.gc();
			Thread.yield();
			frameStartTime = System.currentTimeMillis() - frameStartTime;
			if (frameStartTime < FRAME_TIME)
			{
				sleepThread(FRAME_TIME - (int)frameStartTime);
			}
		}
	}
	/**
	 * An interrupted or failed sleep is logged, and the loop goes on at once.
	 */
	private static void sleepThread(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (Exception e)
		{
		    System.out.println("sleep Thread is Error.");
		}
	}
    /**
     * Loads /res/<name>.png and returns null when the resource is missing or unreadable. Callers
     * draw the result without checking it.
     */
    public static Image loadImage(String name)
    {
        Image img = null;
        try
        {
            img = Image.createImage("/res/" + name + ".png");
        } catch (Exception e)
        {
        }
        return img;
    }
    /**
     * Draws a filled box with a one-pixel border and leaves the clip set to the box, so callers
     * reset the clip before drawing outside it.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
        g.setColor(0x665A00);
        // The fill starts one pixel up and left, and the clip trims that row and column. The
        // border lines below cover the last row and column.
        g.fillRect(x - 1, y - 1, width, height);
        g.setColor(0x0F7F00);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + width - 1, y, x + width - 1, y + height);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
    }
    /**
     * The caller has translated g by -offsetX, -offsetY, so adding the offsets back puts the
     * sprite at screen position playerX - cameraX. The clip is a 20 by 30 window there, and the
     * strip is shifted left by playerFrame * 20, so only that frame shows. For example, frame 4
     * shifts the strip 80 pixels.
     */
    private void drawPlayer(Graphics g, int offsetX, int offsetY)
    {
        g.setClip(playerX - cameraX + offsetX, playerY - cameraY + offsetY, PLAYER_WIDTH, PLAYER_HEIGHT);
        g.drawImage(heroImage, (playerX - cameraX - (playerFrame * PLAYER_WIDTH)) + offsetX, playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Advances the frame on every second call and keeps it inside the three frames of the current
     * direction. Moving left from frame 6, it shows 6, 6, 7, 7, 8, 8 and then wraps back to 6. The
     * range tests run only while the matching key is held.
     */
    private void updatePlayerFrame()
    {
        animTick++;
        if (animTick > 1)
        {
            playerFrame++;
            animTick = 0;
        }
        switch (playerDir)
        {
        case 1:
            if (upHeld)
            {
                // The up frames start at 0, so only the upper bound needs a test. A frame carried
                // over from another direction, such as 4, resets to 0.
                if (playerFrame > 2)
                {
                    playerFrame = 0;
                }
            }
        break;
        case 2:
            if (downHeld)
            {
                if (playerFrame > 5)
                {
                    playerFrame = 3;
                }
                if (playerFrame < 3)
                {
                    playerFrame = 3;
                }
            }
        break;
        case 3:
            if (leftHeld)
            {
                if (playerFrame > 8)
                {
                    playerFrame = 6;
                }
                if (playerFrame < 6)
                {
                    playerFrame = 6;
                }
            }
        break;
        case 4:
            if (rightHeld)
            {
                if (playerFrame > 11)
                {
                    playerFrame = 9;
                }
                if (playerFrame < 9)
                {
                    playerFrame = 9;
                }
            }
        break;
        }
    }
	/**
	 * Probes one collision tile in the walking direction. If it holds 0, the player moves 5
	 * pixels. Otherwise its value goes to triggerEvent, which may open a dialog, start a battle or
	 * load a map, and the player stays put. Then, if the probe tile holds both an object and a
	 * collision value, the player snaps to a tile edge on the cross axis.
	 */
	private void movePlayer()
	{
		switch (playerDir)
		{
			case 1:
				// The up probe is the tile under the sprite's horizontal center (x + 10) at its
				// top edge.
				tileX = (playerX + 10) >> 4;
			    tileY = (playerY) >> 4;
                if (getTile(tileX, tileY, LAYER_COLLISION) == 0)
                {
                     playerY -= 5;
                } else
                {
                    triggerEvent(getTile(tileX, tileY, LAYER_COLLISION));
                }
			    tileX = (playerX) >> 4;
			    // The object plane is flat, so its index is passed as x and y is unused for that
			    // layer.
			    if ((getTile(tileX + tileY * mapWidth, 0, LAYER_OBJECT) != 0) &&
                (getTile(tileX, tileY, LAYER_COLLISION) != 0))
			    {
				    // Rounds playerX to a tile boundary, upward when it is 6 or more pixels past
				    // one. For example, 37 gives (47 >> 4) << 4 = 32, and 38 gives 48.
				    playerX = (((playerX + 10) >> 4) << 4);
			    }
			    tileX = (playerX + (PLAYER_WIDTH)) >> 4;
			    if ((getTile(tileX + tileY * mapWidth, 0, LAYER_OBJECT) != 0) &&
                (getTile(tileX, tileY, LAYER_COLLISION) != 0))
			    {
				    playerX = (((playerX + 10) >> 4) << 4);
			    }
		    break;
		    case 2:
			    tileX = (playerX + 10) >> 4;
			    // The down probe is the tile under the sprite's center at 24 pixels below its top.
			    tileY = (playerY + 24) >> 4;
                if (getTile(tileX, tileY, LAYER_COLLISION) == 0)
			    {
                	playerY += 5;
                } else
                {
                    triggerEvent(getTile(tileX, tileY, LAYER_COLLISION));
                }
			    tileX = (playerX) >> 4;
			    if ((getTile(tileX + tileY * mapWidth, 0, LAYER_OBJECT) != 0) &&
                 (getTile(tileX, tileY, LAYER_COLLISION) != 0))
                {
				    playerX = (((playerX + 10) >> 4) << 4);
			    }
			    tileX = (playerX + (PLAYER_WIDTH)) >> 4;
			    if ((getTile(tileX + tileY * mapWidth, 0, LAYER_OBJECT) != 0) &&
                 (getTile(tileX, tileY, LAYER_COLLISION) != 0))
			    {
			    	playerX = (((playerX + 10) >> 4) << 4);
                }
		    break;
		    case 3:
                // The left probe is the tile one column left of the center column, at 20 pixels
                // below the top. For example, playerX 100 and playerY 50 give tile 5,4.
                tileX = ((playerX + 10) >> 4) - 1;
			    tileY = (playerY + 20) >> 4;
                if (getTile(tileX, tileY, LAYER_COLLISION) == 0)
			    {
                	playerX -= 5;
                } else
                {
                    triggerEvent(getTile(tileX, tileY, LAYER_COLLISION));
                }
			    tileY = (playerY) >> 4;
			    tileX = (playerX + 10) >> 4;
                if ((getTile(tileX + tileY * mapWidth, 0, LAYER_OBJECT) != 0) &&
                (getTile(tileX, tileY, LAYER_COLLISION) != 0))
                {
                    // Moves playerY down to the next tile boundary. For example, 50 becomes ((50
                    // >> 4) + 1) << 4 = 64.
                    playerY = (((playerY) >> 4) + 1) << 4;
                }
            break;
            case 4:
                // The right probe is one column right of the center column. For example, playerX
                // 100 and playerY 50 give tile 7,4.
                tileX = ((playerX + 10) >> 4) + 1;
			    tileY = (playerY + 20) >> 4;
                if (getTile(tileX, tileY, LAYER_COLLISION) == 0)
                {
                    playerX += 5;
                } else
                {
                    triggerEvent(getTile(tileX, tileY, LAYER_COLLISION));
                }
                tileY = (playerY) >> 4;
                tileX = (playerX + 10) >> 4;
                if ((getTile(tileX + tileY * mapWidth, 0, LAYER_OBJECT) != 0) &&
                (getTile(tileX, tileY, LAYER_COLLISION) != 0))
                {
                    playerY = (((playerY) >> 4) + 1) << 4;
                }
            break;
		}
	}
	/**
	 * For layers 1 and 2, x is a flat row-major index and y is ignored. For the collision layer, x
	 * and y are tile coordinates. Indexes past the last one are clamped to it. Any other layer
	 * code returns -1.
	 */
	private byte getTile(int x, int y, int layer)
	{
		switch (layer)
		{
			case 1:
				x = (x > groundLayer.length - 1) ? groundLayer.length - 1 : x;
			return groundLayer[x];
			case LAYER_OBJECT:
				x = (x > objectLayer.length - 1) ? objectLayer.length - 1 : x;
			return objectLayer[x];
			case LAYER_COLLISION:
				x = (x > tileGrid.length - 1) ? tileGrid.length - 1 : x;
				y = (y > tileGrid[x].length - 1) ? tileGrid[x].length - 1 : y;
			    // A locked tile returns -1, which is non-zero, so movePlayer blocks the step, and
			    // triggerEvent has no case for -1, so nothing happens. Tile 42 opens while
			    // keyCount is positive.
			    if (tileGrid[x][y] == 42)                                           //需要keyCount才能触发
			    {
                    if (keyCount > 0)					
				    {
                    	return tileGrid[x][y];           	
				    } else return -1;    
            	} else if (tileGrid[x][y] == 48)                                    //需要flags[3]才能触发
            	{
                    // Tile 48 opens while flags[3] is positive.
                    if (flags[3][0] > 0)						
                    {
                    	return tileGrid[x][y];            	
                    } else return -1;   
                }else
                {
                	return tileGrid[x][y];
                }
				
			default:
			return -1;
		}
	}
    /**
     * Keeps the camera 50 pixels left of and above the player, clamped inside the map, and draws
     * the visible ground tiles, then the NPCs, then the player on top. For example, on a map 30
     * tiles (480 px) wide, a player at x 460 would put the camera at 410, which clamps to 480 -
     * 128 = 352.
     */
    private void drawMap(Graphics g)
    {
        cameraX = playerX - 50;
        cameraX = (cameraX < 0) ? 0 : cameraX;
        cameraY = playerY - 50;
        cameraY = (cameraY < 0) ? 0 : cameraY;
        if (cameraX > (mapWidth * TILE_SIZE) - CAM_WIDTH)
        {
            cameraX = (mapWidth * TILE_SIZE) - CAM_WIDTH;
        }
        if (cameraY > (mapHeight * TILE_SIZE) - CAM_HEIGHT)
        {
            cameraY = (mapHeight * TILE_SIZE) - CAM_HEIGHT;
        }
        // The tile range covers the 8 visible columns plus one tile on each side, clamped to the
        // map. With cameraX 100, the start column is 100 / 16 - 1 = 5 and offsetX is 100 - 80 =
        // 20, so column 5 is drawn at screen x -20.
        viewStartX = (cameraX / TILE_SIZE) - 1;
        viewStartY = (cameraY / TILE_SIZE) - 1;
        viewEndX = viewStartX + (CAM_WIDTH / TILE_SIZE) + 2;
        viewEndY = viewStartY + (CAM_HEIGHT / TILE_SIZE) + 2;
        viewStartX = viewStartX < 0 ? 0 : viewStartX;
        viewStartY = viewStartY < 0 ? 0 : viewStartY;
        viewEndX = viewEndX > mapWidth ? mapWidth : viewEndX;
        viewEndY = viewEndY > mapHeight ? mapHeight : viewEndY;
        offsetX = cameraX - (viewStartX * TILE_SIZE);
        offsetY = cameraY - (viewStartY * TILE_SIZE);
        // After the translation, tiles are drawn at multiples of 16 from 0, and they shift left
        // and up by the sub-tile offset.
        g.translate(-offsetX, -offsetY);
    
        int screenCol = 0;
    
        for (int mapX = viewStartX; mapX < viewEndX; mapX++)
        {
            int screenRow = 0;
            for (int mapY = viewStartY; mapY < viewEndY; mapY++)
            {
                tileValue = groundLayer[mapX + mapY * mapWidth];
                if (tileValue != 0)
                {
                    // A ground value v uses tileImages[v - 1], so v must lie between 1 and 77.
                    g.drawImage(tileImages[tileValue - 1], screenCol << 4, screenRow << 4, Graphics.TOP | Graphics.LEFT);
                }
                screenRow++;
            }
            screenCol++;
        }
        drawNpcs(g, offsetX, offsetY);
        drawPlayer(g, offsetX, offsetY);
        // Undoes the translation, so the dialog and menu drawn afterwards use plain screen
        // coordinates.
        g.translate(offsetX, offsetY);
    }
    /**
     * Draws each NPC whose 20 by 24 box overlaps the camera. The sprite's top sits 15 pixels above
     * its tile, so the 30-pixel figure stands on its tile. The clip window and the strip shift by
     * npcs[n][2] * 20 pick its frame, as in drawPlayer.
     */
    private void drawNpcs(Graphics g, int offsetX, int offsetY)
    {
      if(npcs==null)
      {
        return;
      }
        for (int n = 0; n < npcs.length; n++)
        {
            if (((npcs[n][0] << 4) + PLAYER_WIDTH) > cameraX &&
                (npcs[n][0] << 4) < (cameraX + CAM_WIDTH) &&
                ((npcs[n][1] << 4) + 24) > cameraY &&
                 (npcs[n][1] << 4) < (cameraY + CAM_HEIGHT))
            {
                g.setClip((npcs[n][0] << 4) - cameraX + offsetX, (npcs[n][1] << 4) - cameraY + offsetY - 15, PLAYER_WIDTH, PLAYER_HEIGHT);
                g.drawImage(npcImage, (npcs[n][0] << 4) - (npcs[n][2] * PLAYER_WIDTH) - cameraX + offsetX, (npcs[n][1] << 4) - cameraY + offsetY - 15, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Handles the event code of a blocking tile, reached from movePlayer on every frame the player
     * pushes into it. NPC codes (10 to 15, 84, 85) show dialogs and set story flags. Exit codes
     * (40, 41, 44, 45, 99) set the arrival point from lastMap and then load a map. Codes 80 and 81
     * start battles. Other codes, including -1, do nothing. Every dialog here needs the in-game
     * menu to be closed.
     */
    private void triggerEvent(int trigger)
    {
		dialogAtTop = true;
        switch (trigger)
        {
            case 10:
                switch (questStage)
                {
                    // Stage 0 becomes 1, so when this dialog closes, updateQuest starts the
                    // scripted battle of stage 1.
                    case 0:
                        if (!menuOpen)
                        {
                            showDialog("~法师：~神之子啊！是我把你~召唤到这里的。我是~这个国家的法师。~");
                            questStage = 1;
                        }
                        break;
                    case 9:
                        if (!menuOpen)
                        {
                            showDialog("~法师：~记得龙牙在南方森林~的某只怪兽的身上，~你把怪兽打死就会得~到龙牙，得到龙牙后~把它交给我，我告诉~你下一步怎么办。~");
                        }
                        break;
                    case 11:
                        if (!menuOpen)
                        {
                            // The stage 11 dialog advances to 12, and the stage 12 reminder
                            // repeats until the stage moves on.
                            showDialog("~法师：~果然是神之子。请你~带着这颗龙牙去见南~方城镇的大法师，他~会告诉你如何杀死恶~龙的。祝你好运！~");
                            questStage = 12;
                        }
                        break;
                    case 12:
                        if (!menuOpen)
                        {
                            showDialog("~法师：~记住去找南方城镇的~大法师，他和我的穿~着是一样的。~");
                        }
                        break;
                }
                // Any stage past 12 gets the same closing line, because the switch above has no
                // case for those stages.
                if (questStage > 12 && !menuOpen)
                {
                    showDialog("~法师：~感谢神灵的安排。~");
                }
                break;
            case 11:                  if (!menuOpen)  {  showDialog("~飞利浦二世:孩子,我~将蒙主引导，进行最~后的修行，主的光辉~将由你继承，现在我~赐予你奥鲁西斯称~号，从现在起你名奥~鲁西斯.尼迪特.加塔~尼.~加塔尼:愿神的光辉~照耀大地.~飞利浦二世:孩子,去~找图书馆管理员吧.~他是上古流传下来~的辅皇一族,他将给~你接受这个皇冠的~考验的~"); } break;
            // With the wolves not spared, this dialog sets receivedHermitBlessing, which opens the
            // code-41 exit from map 1. Once they are spared, a different dialog shows and no flag
            // changes.
            case 12:                  if (!menuOpen) { if (wolvesSpared) { showDialog("~加塔尼:尊敬的隐者,~为什么我会感到困~惑~隐者:辅皇一族是历~史的见证者和旁观~者,你想知道的都在~圣柜里,去找到你要~的答案吧.不过不能~告诉影之加塔尼，他~没有你对主忠贞不~二的信仰，他会被主~所毁灭.~"); } else { showDialog("~加塔尼:尊敬的隐者,~我奉飞利浦二世之~命前来拜访您~隐者:飞利浦终于要~迈出这最后一步了.~陛下,当您找到我的~时候您已经是新一~任的教皇陛下了,愿~主的光辉永远照耀~您.现在该是暗之教~皇就任的时候了.~加塔尼:暗之教皇?~隐者:对,每一任教皇~都有一个暗之教皇,~两个教皇必须是双~胞胎兄弟,作为主的~信徒,这点牺牲你也~不能接受么!~加塔尼:我主慈悲,请~隐者示下考验的内~容~隐者:好,考验的第一~步你已经完成了,你~有波澜不惊的心和~对主鉴定的信念,后~边就是影之教皇的~任务了,回去做祷告~吧.他会去剿灭那些~黑暗生物~"); receivedHermitBlessing = true; } } break;
            case 13:                     
                // Only after the wolves are spared, this sets talkedToVampire. From then on, warps
                // into maps 2 and 3 stamp battle tiles and map 6 places the code-14 NPC.
                if (!menuOpen) { if (wolvesSpared) { showDialog("~看来我必须去找那~些该死的吸血鬼谈~谈了~"); talkedToVampire = true; } } break;
            // Sets metVampireLord, so the next load of map 1 swaps the code-11 NPC for the code-84
            // one.
            case 14:                  if (!menuOpen) { showDialog("~吸血鬼：你还来干什~么，赶尽杀绝么！来吧~，你们这些刽子手。~加塔尼：肮脏的生物~，你错了。我来是了解~真相的，我在圣柜中~有一些发现，我需要~你的证实。~吸血鬼：你都需要什~么？~。。。。。。。。。。~。。。。。。。。。。~。。。。。。。。。。~"); metVampireLord = true; } break;
            // flags[1] = 1 makes updateQuest open the shop when this dialog closes.
            case 15:                  if (!menuOpen) { showDialog("~圣灵水可以帮助你~恢复活力！~"); flags[1][0] = 1; } break;
            // Returns to map 1. The arrival tile depends on the map being left, and any other
            // lastMap keeps the current position.
            case 40:
                if (lastMap == 3) { playerX = 1 * TILE_SIZE; playerY = 11 * TILE_SIZE; }
                else if (lastMap == 6) { playerX = 5 * TILE_SIZE; playerY = 12 * TILE_SIZE; }
                else if (lastMap == 7) { playerX = 23 * TILE_SIZE; playerY = 7 * TILE_SIZE; }
                else if (lastMap == 8) { playerX = 23 * TILE_SIZE; playerY = 23 * TILE_SIZE; }
                else if (lastMap == 2) { playerX = 22 * TILE_SIZE; playerY = 11 * TILE_SIZE; }
                try { loadMap(1); lastMap = currentMap; } catch(Exception ex){ System.out.println(ex); }
                break;
            case 41:
                // From map 1, this exit works only with the hermit's blessing. Without it nothing
                // happens and the tile acts as a wall.
                if (lastMap == 1)
                {
                    if (receivedHermitBlessing)
                    {
                        playerX = 1 * TILE_SIZE; playerY = 8 * TILE_SIZE;
                        try
                        {
                            loadMap(2); lastMap = currentMap;
                            if (talkedToVampire)
                            {
                                // Stamps battle codes 80 and 81 on a fixed grid of tiles at
                                // columns 3, 6, 9, 19 and 25 and rows 3 to 11. Walking into them
                                // starts the matching battle.
                                tileGrid[3][3] = 81; tileGrid[3][5] = 81; tileGrid[3][7] = 80; tileGrid[3][9] = 81; tileGrid[3][11] = 81;
                                tileGrid[6][3] = 81; tileGrid[6][5] = 80; tileGrid[6][7] = 81; tileGrid[6][9] = 81; tileGrid[6][11] = 80;
                                tileGrid[9][3] = 81; tileGrid[9][5] = 81; tileGrid[9][7] = 80; tileGrid[9][9] = 81; tileGrid[9][11] = 81;
                                tileGrid[19][3] = 80; tileGrid[19][5] = 81; tileGrid[19][7] = 81; tileGrid[19][9] = 80; tileGrid[19][11] = 81;
                                tileGrid[25][3] = 81; tileGrid[25][5] = 80; tileGrid[25][7] = 81; tileGrid[25][9] = 81; tileGrid[25][11] = 80;
                            }
                        } catch(Exception ex){ System.out.println(ex); }
                    }
                    break;
                } else if (lastMap == 6)
                {
                    playerX = 28 * TILE_SIZE; playerY = 8 * TILE_SIZE;
                    try
                    {
                        loadMap(2); lastMap = currentMap;
                        if (talkedToVampire)
                        {
                            tileGrid[3][3] = 80; tileGrid[3][5] = 81; tileGrid[3][7] = 81; tileGrid[3][9] = 80; tileGrid[3][11] = 81;
                            tileGrid[6][3] = 81; tileGrid[6][5] = 80; tileGrid[6][7] = 81; tileGrid[6][9] = 81; tileGrid[6][11] = 80;
                            tileGrid[9][3] = 81; tileGrid[9][5] = 81; tileGrid[9][7] = 80; tileGrid[9][9] = 81; tileGrid[9][11] = 81;
                            tileGrid[19][3] = 80; tileGrid[19][5] = 81; tileGrid[19][7] = 81; tileGrid[19][9] = 80; tileGrid[19][11] = 81;
                            tileGrid[25][3] = 81; tileGrid[25][5] = 81; tileGrid[25][7] = 80; tileGrid[25][9] = 81; tileGrid[25][11] = 81;
                        }
                    } catch(Exception ex){ System.out.println(ex); }
                }
                break;
            // Leads to map 5. The arrival point changes only when the player comes from map 3.
            case 44:                                        if (lastMap == 3) { playerX = 28 * TILE_SIZE; playerY = 13 * TILE_SIZE; } try {  loadMap(5); lastMap = currentMap; } catch(Exception ex){  System.out.println(ex); } break;
            case 45:
                if (lastMap == 2) { playerX = 1 * TILE_SIZE; playerY = 17 * TILE_SIZE; }
                try
                {
                    loadMap(6); lastMap = currentMap;
                    // Every entry into map 6 stamps code-80 battle tiles, whatever the story flags
                    // are.
                    tileGrid[1][15] = 80; tileGrid[2][16] = 80; tileGrid[3][17] = 80; tileGrid[4][18] = 80;
                    tileGrid[7][17] = 80; tileGrid[8][16] = 80; tileGrid[9][15] = 80;
                    tileGrid[13][4] = 80; tileGrid[14][5] = 80; tileGrid[15][6] = 80; tileGrid[16][6] = 80; tileGrid[17][5] = 80;
                } catch(Exception ex){ System.out.println(ex); }
                break;
            // Switches to the battle screen with battle setup 0. Code 81 uses setup 1.
            case 80:                  screenState = SCREEN_BATTLE; battleView.animCounter = 0; battleView.load(0); break;
            case 81:                  screenState = SCREEN_BATTLE; battleView.animCounter = 0; battleView.load(1); break;
            // The first meeting shows a dialog, sets metGod and moves to stage 2, whose battle
            // updateQuest starts when the dialog closes. Once that battle has set stage 3, a later
            // touch shows the last dialog and moves to stage 4, which ends the game after it
            // closes. Only one of the two checks can pass per call.
            case 84:                  if (!metGod && !menuOpen) { showDialog("~神:孩子，看来你都知~道了。飞利浦刚刚过~来,还不到你来得时~候.~加塔尼:哈哈,我的~主,我来看被你吸收~掉的前教皇来的.你~利用影之教皇屠戮~暗族收集灵魂力量,~然后再给正教皇洗~脑,压制影教皇好吸~收他们,好计谋啊.~神:你怎么可能反抗~我，只有影教皇会反~抗，但影教皇不能看~到圣柜的.你们两个~只有一个灵魂?看来~我不得不提前让你~回归我的怀抱了~"); questStage = 2; metGod = true; } if (questStage == 3 && !menuOpen) { showDialog("~咳……咳，神已消失，~我也能放心去了，可~惜那个教义我没能~力改了，但愿还会有~人知道真相吧~"); questStage = 4; } break;
            // Runs even with the menu open, though the dialog is skipped then. Stage 1 queues a
            // scripted battle for the next dialog close. Code 1 at the NPC's tile matches no
            // event, so the tile stays blocked but silent.
            case 85:                  if (!menuOpen) { showDialog("~小狼人: 为什么不放~过我们，我们没有害~人，我们吃猪肉牛肉，~我们不吃人，红阿姨~他们也是买血吃的，~为什么你们还要剥~夺我们生存的权利，~难道屠戮了我们那~么多人还不够你收~集灵魂力量么.~影之加塔尼：作为暗~之教皇，主的话语就~是一切，你们是罪人~，污染了这个世界，你~们的灵魂必须由我~来净化~"); } questStage = 1; tileGrid[15][4] = 1; wolvesSpared = true; break;
            // The two tests are not exclusive. When map 1 is left, the load sets lastMap to 3, so
            // the map 5 test below fails on the same call.
            case 99:
                if (lastMap == 1)
                {
                    playerX = 28 * TILE_SIZE; playerY = 8 * TILE_SIZE;
                    try
                    {
                        loadMap(3); lastMap = currentMap;
                        if (talkedToVampire)
                        {
                            tileGrid[3][3] = 80; tileGrid[3][5] = 81; tileGrid[3][7] = 81; tileGrid[3][9] = 80; tileGrid[3][11] = 81;
                            tileGrid[6][3] = 81; tileGrid[6][5] = 80; tileGrid[6][7] = 81; tileGrid[6][9] = 81; tileGrid[6][11] = 80;
                            tileGrid[9][3] = 81; tileGrid[9][5] = 81; tileGrid[9][7] = 80; tileGrid[9][9] = 81; tileGrid[9][11] = 81;
                            tileGrid[19][3] = 80; tileGrid[19][5] = 81; tileGrid[19][7] = 80; tileGrid[19][9] = 81; tileGrid[19][11] = 80;
                            tileGrid[25][3] = 81; tileGrid[25][5] = 81; tileGrid[25][7] = 80; tileGrid[25][9] = 81; tileGrid[25][11] = 81;
                        }
                    } catch(Exception ex){ System.out.println(ex); }
                }
                if (lastMap == 5)
                {
                    playerX = 1 * TILE_SIZE; playerY = 8 * TILE_SIZE;
                    try
                    {
                        loadMap(3); lastMap = currentMap;
                        if (talkedToVampire)
                        {
                            tileGrid[3][3] = 81; tileGrid[3][5] = 80; tileGrid[3][7] = 81; tileGrid[3][9] = 81; tileGrid[3][11] = 80;
                            tileGrid[6][3] = 81; tileGrid[6][5] = 81; tileGrid[6][7] = 80; tileGrid[6][9] = 81; tileGrid[6][11] = 81;
                            tileGrid[9][3] = 80; tileGrid[9][5] = 81; tileGrid[9][7] = 81; tileGrid[9][9] = 80; tileGrid[9][11] = 81;
                            tileGrid[19][3] = 80; tileGrid[19][5] = 81; tileGrid[19][7] = 81; tileGrid[19][9] = 81; tileGrid[19][11] = 80;
                            tileGrid[25][3] = 81; tileGrid[25][5] = 81; tileGrid[25][7] = 80; tileGrid[25][9] = 81; tileGrid[25][11] = 81;
                        }
                    } catch(Exception ex){ System.out.println(ex); }
                }
                break;
        }
    }
    /**
     * Called by drawDialog when the last page closes, after dialogActive is cleared, so a dialog
     * shown here stays open. Each dialog stage shows one line and moves to the next stage, so a
     * chain goes on one dialog per close. Battle stages switch to the battle screen, load a setup
     * and set noEscape. Stages without a case do nothing. The shop check runs last, so it
     * overrides any state set above.
     */
    private void updateQuest()
    {
        switch (questStage)
        {
            case 1:
                if (!menuOpen)
                {
                    // Stage 1 starts battle setup 2 and jumps to stage 15.
                    screenState = SCREEN_BATTLE;
                    battleView.load(2);
                    battleView.animCounter = 0;
                    questStage = 15;
                    battleView.noEscape = true;

                }
                break;
            case 2:
                if (!menuOpen)
                {
                    screenState = SCREEN_BATTLE;
                    battleView.load(3);
                    battleView.animCounter = 0;
                    questStage = 3;
                    battleView.noEscape = true;
                }
                break;
            case 3:
            	// Stage 3 points the main menu at its exit entry, 5.
            	menuIndex = 5;
                break;
            case 4:
                // Stages 4 and 24 end the game, and the end screen's key leads back to the main
                // menu.
                screenState = SCREEN_END;
                break;
            case 5:
            	// A dialogAtTop of false with dialogNarrow cleared puts the box 40 pixels lower,
            	// so stages 5, 7, 16 and 22 appear below stages 6, 8 and 17.
            	dialogAtTop = false;
            	if(!menuOpen)
            	{
            		showDialog("~克鲁斯：~神？！！哪有神啊？~");
            		questStage = 6;
            	}
                break;
            case 6:
            	dialogAtTop = true;
            	if(!menuOpen)
            	{
            		showDialog("~法师：~相信我，只有按这条~路你才能回到平静中~去。~");
            		questStage = 7;
            	}
                break;
            case 7:
            	dialogAtTop = false;
            	if(!menuOpen)
            	{
            		showDialog("~克鲁斯：~好吧，只有这样了，~你告诉我该怎么做？~");
            		questStage = 8;
            	}
                break;
            case 8:
            	dialogAtTop = true;
            	if(!menuOpen)
            	{
            		showDialog("~法师：~首先你要在南方的森~林里找到一块儿龙牙~交给我。龙牙就在某~一个怪兽的身上，你~杀死怪兽的时候要注~意看看有没有龙牙。~找到龙牙后把它交给~我。~");
            		questStage = 9;
            	}
                break;
            // Stages 14 and 19 both load battle setup 6. They advance to 15 and 20.
            case 14:
                screenState = SCREEN_BATTLE;
                battleView.load(6);
                battleView.animCounter = 0;
                questStage = 15;
                battleView.noEscape = true;
                break;
            case 16:
            	dialogAtTop = false;
            	if(!menuOpen)
            	{
            		showDialog("~克鲁斯：~我不要当什么国王，~我只想回到我原来的~地方。~");
                    questStage = 17;
            	}
                break;
            case 17:
            	dialogAtTop = true;
            	if(!menuOpen)
            	{
            		showDialog("~大祭司：~让我来告诉你吧，无~论你想怎样，杀死恶~龙都是你目前唯一的~选择。~");
                    questStage = 18;
            	}
                break;
            case 19:
                screenState = SCREEN_BATTLE;
                battleView.load(6);
                battleView.animCounter = 0;
                questStage = 20;
                battleView.noEscape = true;
                break;
            case 22:
            	dialogAtTop = false;
            	if(!menuOpen)
            	{
            		showDialog("~克鲁斯：~好吧，我渐渐开始喜~欢当英雄的感觉了，~也许我还应该尝试一~下当国王的感觉，但~是首先你们得让我大~吃一顿。~");
            		questStage = 23;
            	}
                break;
            case 23:
            	// Stage 23 keeps the box position that stage 22 set.
            	if(!menuOpen)
            	{
            		showDialog("~大祭司：~哈哈！欢迎您，国王~陛下！！~");
                    questStage = 24;
            	}
                break;
            case 24:
            	screenState = SCREEN_END;
                break;
        }

        // A value of 1 in either shop flag opens the shop once, and the flag is cleared so it does
        // not open again.
        if (flags[1][0] == 1)
        {
        	screenState = SCREEN_SHOP;
        		flags[1][0] = 0;
        }
        if (flags[0][0] == 1)
        {
            screenState = SCREEN_SHOP;
            flags[0][0] = 0;
        }
    }
    /**
     * Stores the text, counts its '~' separators into dialogPageCount and activates the dialog
     * from page 1. For example, "~A~B~C~D~" has 5 separators.
     */
    public final void showDialog(String text)
    {
        dialogText = text;
        dialogPageCount = 0;
        dialogPage = 1;
        for(int i = 0; i <dialogText.length(); i++)
        {
        	char c = dialogText.charAt(i);
            if(c=='~')
            {
                dialogPageCount++;
            }
        }
        dialogActive = true;
    }
    /**
     * Draws the box and then the two lines that follow separator number dialogPage. With
     * "~A~B~C~D~", page 1 shows A and B, and page 3 shows C and D. A page request moves on by 2,
     * and the dialog closes once dialogPage reaches dialogPageCount: 5 >= 5 here, after two
     * presses.
     */
    private void drawDialog(Graphics g)
    {
        dialogX = 3;
        dialogY = 35;
        g.setFont(font);
        g.setColor(0xFF0000);
        StringBuffer dialogMessage = new StringBuffer();
        byte line = 0;
        if(dialogAtTop)
        {
        	// The top and bottom boxes are 9 glyphs wide and 2 lines high plus an 8-pixel margin,
        	// which is 116 by 34 with a 12-pixel glyph and 13-pixel line. The narrow box holds 4
        	// glyphs on one line, 40 pixels right.
        	drawFrame(g, dialogX, dialogY , charWidth * 9 + 8, charHeight * 2 + 8);
        }else if(dialogNarrow)
        {
        	drawFrame(g, dialogX + 40, dialogY , charWidth * 4 + 8, charHeight + 8);
        }else
        {
        	drawFrame(g, dialogX, dialogY + 40, charWidth * 9 + 8, charHeight * 2 + 8);
        }
        // drawFrame left the clip at the box, so it is reset to the full screen for the text.
        g.setClip(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        for(int i = 0; i <dialogText.length(); i++)
        {
            char c = dialogText.charAt(i);
            if(c=='~')
            {
                line++;
            }
            // The outer loop counts separators, and at number dialogPage the inner loop collects
            // characters up to each following '~' and draws them as a line.
            if(line==dialogPage)                                                   //找到当前页，画出两行文字
            {
                line=0;
                for(int j = i+1; j<dialogText.length(); j++)
                {
                	char c1 = dialogText.charAt(j);
                    if(c1=='~')
                    {
                    	if(dialogAtTop)
                    	{
                            g.drawString(dialogMessage.toString(), dialogX + DIALOG_LEFT, line * charHeight + dialogY + DIALOG_TOP, Graphics.TOP | Graphics.LEFT);
                    	}else if(dialogNarrow)
                    	{
                    		g.drawString(dialogMessage.toString(), dialogX + DIALOG_NARROW_LEFT, line * charHeight + dialogY + DIALOG_TOP, Graphics.TOP | Graphics.LEFT);
                    	}else 
                    	{
                    		g.drawString(dialogMessage.toString(), dialogX + DIALOG_LEFT, line * charHeight + dialogY + DIALOG_TOP + 40, Graphics.TOP | Graphics.LEFT);
                    	}
                        line++;
                        dialogMessage.delete(0, dialogMessage.length());
                        // After two lines, both loop indexes jump to the end, which stops both
                        // loops.
                        if(line >= 2)
                        {
                            dialogMessage = null;
                            i = dialogText.length();
                            j = dialogText.length();
                        }
                    }else
                    {
                        dialogMessage.append(c1);
                    }
                }

            }
        }
        // Consumes the page request, so one key press turns one page.
        if (softKeyLeftHeld)
        {
            softKeyLeftHeld = false;
            dialogPage += 2;
            if (dialogPage >= dialogPageCount)
            {
                dialogActive = false;
                dialogPage   = 1;
                // Closing resets the page first, then lets the quest move on. Any new dialog that
                // updateQuest shows sets dialogActive again.
                updateQuest();
                return;
            }
        }
        System.gc();
    }
    /**
     * Falls back to a new game when there is no save or loading fails.
     */
    private void continueOrReset()
    {
    if (!loadGame())
    {
        resetGame();
    }
    }

    /**
     * Save record layout, 45 bytes: 0 level; 1 and 2 player tile; 3 to 11 stats; 12 and 13
     * equipment; 14 current map; 15 last map; 16 to 19 weapon slots; 20 to 23 armor slots; 24 and
     * 25 potions; 26 to 29 flags; 31 questStage; 33 to 37 story flags; 38 to 44 the high bytes of
     * the short stats, whose low bytes are at 3, 4, 5, 8, 9, 10 and 11. loadGame reads the same
     * offsets.
     */
    private void saveGame()
    {
        int i;
        byte[] sBuffer = new byte[45];
      	RecordStore gameRMS = null;
        try
        {
            // Opens the record store, creating it if missing.
            gameRMS = RecordStore.openRecordStore("xyGame", true);
            sBuffer[0]  = level;
            // Saved in whole tiles, so a reload puts the player at that tile's corner. For
            // example, x 183 saves as 11 and loads as 176.
            sBuffer[1]  = (byte)(playerX / 16);
            sBuffer[2] = (byte)(playerY / 16);
            // Short values keep their low byte here and their high byte from 38 on.
            sBuffer[3] = (byte)experience;
            sBuffer[4] = (byte)maxExperience;
            sBuffer[5]  = (byte)gold;
            sBuffer[6] = attack;
            sBuffer[7] = defense;
            sBuffer[8]  = (byte)faith;
            sBuffer[9] = (byte)maxFaith;
            sBuffer[10]   = (byte)holyPower;
            sBuffer[11]    = (byte)maxHolyPower;
            // For example, gold 300 (0x012C) stores 0x2C at byte 5 and 0x01 at byte 40.
            sBuffer[38] = (byte)(experience >> 8);
            sBuffer[39] = (byte)(maxExperience >> 8);
            sBuffer[40] = (byte)(gold >> 8);
            sBuffer[41] = (byte)(faith >> 8);
            sBuffer[42] = (byte)(maxFaith >> 8);
            sBuffer[43] = (byte)(holyPower >> 8);
            sBuffer[44] = (byte)(maxHolyPower >> 8);
            sBuffer[12] = weaponId;
            sBuffer[13] = armorId;
            sBuffer[14] = currentMap;
            sBuffer[15]  = lastMap;
            for (i = 0; i < 4; i++)                                                                                          //存武器物品信息
            {
                sBuffer[16 + i] = itemMenu.weaponSlots[i][0];
                sBuffer[20 + i] = itemMenu.armorSlots[i][0];
                if(i < 2)
                {
                    sBuffer[24 + i] = itemMenu.potionCounts[i][0];
                }
                // Flag i goes to byte 26 + i, which fills bytes 26 to 29.
                sBuffer[26 + i] = flags[i][0];
            }
            sBuffer[31] = questStage;
            if (receivedHermitBlessing)
            {
                sBuffer[33] = 1;
            } else
            {
                sBuffer[33] = 0;
            }
            if (talkedToVampire)
            {
                sBuffer[34] = 1;
            } else
            {
                sBuffer[34] = 0;
            }
            if (wolvesSpared)
            {
                sBuffer[35] = 1;
            } else
            {
                sBuffer[35] = 0;
            }
            if (metVampireLord)
            {
                sBuffer[36] = 1;
            } else
            {
                sBuffer[36] = 0;
            }
            if (metGod)
            {
                sBuffer[37] = 1;
            } else
            {
                sBuffer[37] = 0;
            }
            // In a new store the first added record gets ID 1, and later saves overwrite that
            // record.
            if(gameRMS.getNumRecords() == 0)
            {
                gameRMS.addRecord(sBuffer, 0, sBuffer.length);
            }
            else
            {
                gameRMS.setRecord(1, sBuffer, 0, sBuffer.length);
            }
        } catch (Exception e)
        {
        	System.out.println("write save is Error:");
        	e.printStackTrace();
        } finally
        {
            // Closes the store on every path. If opening failed, the close throws and the empty
            // catch swallows it.
            try { gameRMS.closeRecordStore(); } catch (Exception e) {}
        }
    }
    /**
     * Restores the game from record 1 and then reloads the saved map. Returns false when the store
     * is empty or any exception is thrown. It does not change screenState.
     */
    private boolean loadGame()
    {
    byte[] sBuffer = new byte[45];
        RecordStore gameRMS = null;
    try
    {

        // Opening with create true makes an empty store on first use, which then reads as no save.
        gameRMS = RecordStore.openRecordStore("xyGame", true);
        if (gameRMS.getNumRecords() == 0)
        {
            gameRMS.closeRecordStore();
            return false;
        } else
        {
            // A 38-byte record of an older save fills the start and leaves the high bytes 0.
            gameRMS.getRecord(1, sBuffer, 0);
            level      = sBuffer[0];
            // Tiles back to pixels, for example 11 * 16 = 176.
            playerX        = sBuffer[1] * 16;
            playerY        = sBuffer[2] * 16;
            // The low byte is masked with 0xFF, because a Java byte sign-extends. High 0x01 and
            // low 0x2C give 0x0100 | 0x2C = 300.
            experience     = (short)(sBuffer[38] << 8 | sBuffer[3] & 0xFF);
            maxExperience  = (short)(sBuffer[39] << 8 | sBuffer[4] & 0xFF);
            gold      = (short)(sBuffer[40] << 8 | sBuffer[5] & 0xFF);
            attack         = sBuffer[6];
            defense        = sBuffer[7];
            faith          = (short)(sBuffer[41] << 8 | sBuffer[8] & 0xFF);
            maxFaith       = (short)(sBuffer[42] << 8 | sBuffer[9] & 0xFF);
            holyPower      = (short)(sBuffer[43] << 8 | sBuffer[10] & 0xFF);
            maxHolyPower   = (short)(sBuffer[44] << 8 | sBuffer[11] & 0xFF);
            weaponId       = sBuffer[12];
            armorId        = sBuffer[13];
            currentMap          = sBuffer[14];
            lastMap        = sBuffer[15];
            // flags can still be null when continuing without a game started in this session.
            if (flags == null)
            {
                flags = new byte[4][1];
            }
            for (int ii = 0; ii < 4; ii++)                                                                      //读武器物品信息
            {
                itemMenu.weaponSlots[ii][0] = sBuffer[16 + ii];
                itemMenu.armorSlots[ii][0] = sBuffer[20 + ii];
                if(ii < 2)
                {
                    itemMenu.potionCounts[ii][0] = sBuffer[24 + ii];
                }
                flags[ii][0] = sBuffer[26 + ii];
            }
            questStage = sBuffer[31];
            // Only 0 or 1 changes a story flag. Any other byte leaves the current value.
            if (sBuffer[33] == 1)
            {
                receivedHermitBlessing = true;
            } else if(sBuffer[33] == 0)
            {
                receivedHermitBlessing = false;
            }
            if (sBuffer[34] == 1)
            {
                talkedToVampire = true;
            } else if(sBuffer[34] == 0)
            {
                talkedToVampire = false;
            }
            if (sBuffer[35] == 1)
            {
                wolvesSpared = true;
            } else if(sBuffer[35] == 0)
            {
                wolvesSpared = false;
            }
            if (sBuffer[36] == 1)
            {
                metVampireLord = true;
            } else if(sBuffer[36] == 0)
            {
                metVampireLord = false;
            }
            if (sBuffer[37] == 1)
            {
                metGod = true;
            } else if(sBuffer[37] == 0)
            {
                metGod = false;
            }

            try
            {
                // Runs after the story flags are restored, because setupMapNpcs reads them while
                // the map loads.
                loadMap(currentMap);
            } catch(Exception ex)
            {
                System.out.println("load map is Error.");
            }

            gameRMS.closeRecordStore();
            System.gc();
            return true;
        }
    } catch (Exception e)
    {
    	System.out.println("load save is Error:");
    	e.printStackTrace();
        return false;
    }
    }

    /**
     * Empty overrides, so nothing pauses or resumes when the canvas is hidden or shown.
     */
    public final void showNotify() {
    }

    public final void hideNotify() {
    }
}
