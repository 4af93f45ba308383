package MILE;

/**
 * Per-stage state lives in static fields, and each setup method overwrites the fields it uses. The
 * setups index sprites, enemies, platforms, guardTable and actorData directly, so those arrays
 * must already be allocated and large enough.
 */
class GameScreen {
	Slot[]            slots       = {null,null,null,null};
	static int        stage       = -1;
	static int        levelNumber = 0;
	static int        subStage    = 0;
	static int        variantSeed;
	static int        flagK       = 0;
	static int        animFrame   = 0;
	static int        animTimer   = 0;
	static int        flagN       = 0;
	static int        tileSet     = 0;
	static int        spriteCount2  = 13;
	static int        enemyCount  = 5;
	static Sprite     sprites[];
	static Enemy      enemies[];
	static Platform   platforms[];
	static int[][]    actorData;
	/**
	 * Six entries. loadStageThree rewrites all of them, with 12544 and 9984 at [2] and [3] in
	 * place of the 12800 and 10496 given here.
	 */
	static int[]      bounds      = {28672,290816,12800,10496,15,0};
	static int[][]    guardTable;
	static int        cursorPixelX= 51200;
	static int        bufferSize  = 65536;
	static int        bufferStep  = 1;
	static byte[]     flags       = {0,0,0,0,0};
	static int        stageCounter     = 0;
	static int[]      ghostTargetsX;
	static int[]      ghostTargetsY;
	static int[]      checkpoints;
	static int        checkpointIndex  = 0;
	static int        closedCount     = 0;
	static int        endIndex        = 0;
	
	/**
	 * Needs platforms[1] to exist and spriteCount2 to be at least 6, so that ghostTargetsX/Y can
	 * hold the 15 entries written below.
	 */
	private static final void setupStageOne(){
		setTileInfo(0,20480,110592,1,6,0,10);
		animFrame=1;
		setTileInfo(1,36864,110592+12288,1,6,0,10);
		setTileInfo(2,4096,90112,1,2,0,2);
		setTileInfo(3,8192,90112+4096,1,2,0,2);
		setTileInfo(4,4096,90112+ 2*2048,1,2,0,2);
		setTileInfo(5,36864,90112+ 2*4096,1,2,0,2);
		setTileInfo(6,40960,94208,1,2,0,2);
		tileSet=0;
		checkpointIndex=0;
		// checkpoints holds alternating x,y values, so 2*17 = 34 ints is 17 points. endIndex 2*15
		// = 30 stops two points short of the end.
		closedCount=2*17;
		endIndex=2*15;
		checkpoints=new int[closedCount];
		checkpoints[0]=4096;
		checkpoints[1]=90112;
		checkpoints[2]=8192;
		checkpoints[3]=94208;
		checkpoints[4]=4096;
		checkpoints[5]=94208;
		checkpoints[6]=36864;
		checkpoints[7]=98304;
		checkpoints[8]=40960;
		checkpoints[9]=94208;
		checkpoints[10]=4096;
		checkpoints[11]=90112;
		checkpoints[12]=8192;
		checkpoints[13]=94208;
		checkpoints[14]=4096;
		checkpoints[15]=94208;
		checkpoints[16]=36864;
		checkpoints[17]=98304;
		checkpoints[18]=40960;
		checkpoints[19]=90112;
		checkpoints[20]=4096;
		checkpoints[21]=90112;
		checkpoints[22]=8192;
		checkpoints[23]=94208;
		checkpoints[24]=4096;
		checkpoints[25]=94208;
		checkpoints[26]=36864;
		checkpoints[27]=98304;
		checkpoints[28]=40960;
		checkpoints[29]=90112;
		checkpoints[30]=4096;
		checkpoints[31]=90112;
		checkpoints[32]=8192;
		checkpoints[33]=94208;

		stageCounter=25*2;
		platforms[1].kind=0;
		platforms[1].speed=3*2;
		platforms[1].phase=4;

		// 3*2048 = 6144.
		platforms[1].w=3*2048;
		platforms[1].h=7168;
		platforms[1].loop=0;
		platforms[1].waypointIndex=0;
		platforms[1].moveTimer=0;
		platforms[1].x=28672;
		platforms[1].y=69632; 

		// Both waypoint arrays are sized from waypointCount, so the count and the array lengths
		// always agree. Both X values are 28672, so the platform only travels vertically, between
		// 81920 (40960*2) and 114688 (57344*2).
		platforms[1].waypointCount=2;
		platforms[1].waypointX=new int[platforms[1].waypointCount];
		platforms[1].waypointX[0]=28672;
		platforms[1].waypointX[1]=28672;
		platforms[1].waypointY=new int[platforms[1].waypointCount];
		platforms[1].waypointY[0]=40960*2;
		platforms[1].waypointY[1]=57344*2;

		// With spriteCount2 = 13 this is (13-2)*4 = 44 ints per array. Only indices 0..14 are
		// filled below; the rest stay 0.
		int n=(spriteCount2-2) *4;
		ghostTargetsX=new int[n];
		ghostTargetsY=new int[n];

		ghostTargetsX[0]=2048*2;
		ghostTargetsX[1]=6144*2;
		ghostTargetsX[2]=10240*2;
		ghostTargetsX[3]=14336*2;
		ghostTargetsX[4]=18432*2;

		ghostTargetsX[5]=2048*2;
		ghostTargetsX[6]=6144*2;
		ghostTargetsX[7]=10240*2;
		ghostTargetsX[8]=14336*2;
		ghostTargetsX[9]=18432*2;

		ghostTargetsX[10]=2048*2;
		ghostTargetsX[11]=6144*2;
		ghostTargetsX[12]=10240*2;
		ghostTargetsX[13]=14336*2;
		ghostTargetsX[14]=18432*2;

		ghostTargetsY[0]=98304;
		ghostTargetsY[1]=94208;
		ghostTargetsY[2]=98304;
		ghostTargetsY[3]=94208;
		ghostTargetsY[4]=98304;

		ghostTargetsY[5]=98304;
		ghostTargetsY[6]=94208;
		ghostTargetsY[7]=98304;
		ghostTargetsY[8]=94208;
		ghostTargetsY[9]=98304;

		ghostTargetsY[10]=98304;
		ghostTargetsY[11]=94208;
		ghostTargetsY[12]=98304;
		ghostTargetsY[13]=94208;
		ghostTargetsY[14]=98304;
	}
	/**
	 * Writes guardTable rows 0..6 up to column 6, so guardTable needs at least 7 rows of at least
	 * 7 ints each. Also needs platforms[1] and platforms[2].
	 */
	private static final void setupStageTwo(){
		setTileInfo(0,20480,188416,1,0,0,10);
		animFrame=1;
		setTileInfo(1,16384,192512,1,0,0,10);
		// Columns 4, 5 and 6 are shared by all seven guards. Positions follow separately.
		int i=0;
		int n=7;
		while(i<n){
			guardTable[i][5]=1;
			guardTable[i][4]=16;
			guardTable[i][6]=1;
			++i;
		}
		// The ++i chain must hit exactly rows 0..6. Adding a guard here means extending the loop
		// bound n as well.
		i=0;
		guardTable[i][0]=32768;
		guardTable[i][1]=193536;
		++i;
		guardTable[i][0]=2048;
		guardTable[i][1]=161792;		
		++i;
		guardTable[i][0]=30720;
		guardTable[i][1]=157696;
		++i;
		guardTable[i][0]=18432;
		guardTable[i][1]=133120;
		++i;
		guardTable[i][0]=43008;
		guardTable[i][1]=129024;
		++i;
		guardTable[i][0]=6144;
		guardTable[i][1]=124928;
		++i;
		guardTable[i][0]=43008;
		guardTable[i][1]=169984;
		setTileInfo(2,40960,190464,4,4,0,2);
		setTileInfo(3,2048,176128,4,4,0,2);
		setTileInfo(4,24576,176128,4,4,0,2);
		setTileInfo(5,38912,176128,4,4,0,2);
		setTileInfo(6,22528,163840,4,4,0,2);
		setTileInfo(7,43008,155648,4,4,0,2);
		setTileInfo(8,6144,143360,4,4,0,2);
		setTileInfo(9,24576,139264,4,4,0,2);
		setTileInfo(10,6144,131072,4,4,0,2);
		setTileInfo(11,20480,118784,4,4,0,2);
		setTileInfo(12,18432,81920,1,4,0,2);
		setTileInfo(13,34816,81920,1,4,0,2);
		setTileInfo(14,34816,81920+16384,1,4,0,2);
		checkpointIndex=0;
		// 8*2 = 16 ints, which is 8 x,y points.
		closedCount=8*2;
		checkpoints=new int[closedCount];
		checkpoints[0]=2048;
		checkpoints[1]=63488;
		checkpoints[2]=18432;
		checkpoints[3]=47104;
		checkpoints[4]=38912;
		checkpoints[5]=30720;
		checkpoints[6]=10240;
		checkpoints[7]=30720;
		checkpoints[8]=24576;
		checkpoints[9]=18432;
		checkpoints[10]=10240;
		checkpoints[11]=14336;
		checkpoints[12]=20480;
		checkpoints[13]=14336;
		checkpoints[14]=24576;
		checkpoints[15]=6144;

		platforms[2].x=10240;
		platforms[2].y=192512;
		platforms[2].w=7680;
		platforms[2].h=10240;	
		platforms[2].kind=5;
		platforms[2].speed=6;
		platforms[2].phase=0;
		platforms[1].x=49152;
		platforms[1].y=192512+8192;
		platforms[1].w=7680;
		platforms[1].h=10240;	
		platforms[1].kind=1;
		platforms[1].speed=6;
		platforms[1].phase=0;
		platforms[1].waypointCount=2;
		platforms[1].waypointX=new int[platforms[1].waypointCount];
		platforms[1].waypointY=new int[platforms[1].waypointCount];
		platforms[1].loop=0;
		platforms[1].waypointIndex=0;
		platforms[1].moveTimer=0;
	}
	private static final void loadStageThree(){
		animTimer=1;
		// the first guard's start position depends on the variant seed
		int variant=variantSeed%4;
		// This default is kept for variant 0, and also for a negative variantSeed. Java's % takes
		// the sign of the dividend (-5%4 is -1), so none of the branches below match.
		guardTable[0][0]=14336;
		guardTable[0][1]=26624;
		if (variant==1){
			guardTable[0][0]=38912;
			guardTable[0][1]=47104;
		}	
		if (variant==2){
			guardTable[0][0]=38912;
			guardTable[0][1]=34816;
		}	
		if (variant==3){
			guardTable[0][0]=30720;
			guardTable[0][1]=6144;
		}
		guardTable[0][5]=2;
		guardTable[0][4]=9;
		guardTable[0][6]=1;

		Platform plt=platforms[0]; 
		plt.x=28672;
		plt.y=700416; 
		plt.w=6144;
		plt.h=7680;
		// Uses plt.x and plt.y, so it has to stay after they are assigned. The actor sits 2048
		// above the platform.
		setActorInfo(0,plt.x,plt.y-2048,16,2,27,1,1);
		plt.kind=2;
		plt.speed=6;
		plt.phase=1;

		setTileInfo(0,enemies[0].x,enemies[0].y,2,6,4,10);
		sprites[0].enemyIndex=0;
		sprites[0].flags[4]=1;
		// Reads sprite 0's origin, so keep it after slot 0 is configured. Slot 1 goes 4096 below
		// that origin.
		setTileInfo(1,sprites[0].originX,sprites[0].originY+4096,1,6,0,10);
		animFrame=1;

		// 30 waypoints, with Y strictly decreasing from 684032 to 79872. The platform starts at
		// 700416, below the first waypoint. Both arrays must hold exactly waypointCount entries.
		plt.waypointCount=30;
		plt.waypointX=new int[plt.waypointCount];
		plt.waypointX[0]=18432;
		plt.waypointX[1]=16384;
		plt.waypointX[2]=16384;
		plt.waypointX[3]=16384;
		plt.waypointX[4]=18432;
		plt.waypointX[5]=24576;
		plt.waypointX[6]=28672;
		plt.waypointX[7]=36864;		
		plt.waypointX[8]=32768;
		plt.waypointX[9]=24576;
		plt.waypointX[10]=8192;
		plt.waypointX[11]=12288;
		plt.waypointX[12]=20480;
		plt.waypointX[13]=24576;
		plt.waypointX[14]=24576;
		plt.waypointX[15]=24576;
		plt.waypointX[16]=24576;
		plt.waypointX[17]=28672;
		plt.waypointX[18]=28672;
		plt.waypointX[19]=20480;
		plt.waypointX[20]=12288;
		plt.waypointX[21]=12288;
		plt.waypointX[22]=14336;
		plt.waypointX[23]=14336;
		plt.waypointX[24]=16384;
		plt.waypointX[25]=22528;
		plt.waypointX[26]=22528;
		plt.waypointX[27]=26624;
		plt.waypointX[28]=26624;
		plt.waypointX[29]=24576;

		plt.waypointY=new int[plt.waypointCount];
		plt.waypointY[0]=684032;
		plt.waypointY[1]=667648;
		plt.waypointY[2]=655360;
		plt.waypointY[3]=630784;
		plt.waypointY[4]=606208;
		plt.waypointY[5]=585728;
		plt.waypointY[6]=569344;
		plt.waypointY[7]=552960;
		plt.waypointY[8]=532480;
		plt.waypointY[9]=503808;
		plt.waypointY[10]=479232;
		plt.waypointY[11]=446464;
		plt.waypointY[12]=430080;
		plt.waypointY[13]=389120;
		plt.waypointY[14]=364544;
		plt.waypointY[15]=327680;
		plt.waypointY[16]=319488;
		plt.waypointY[17]=303104;
		plt.waypointY[18]=299008;
		plt.waypointY[19]=290816;
		plt.waypointY[20]=274432;
		plt.waypointY[21]=258048;
		plt.waypointY[22]=241664;
		plt.waypointY[23]=221184;
		plt.waypointY[24]=200704;
		plt.waypointY[25]=180224;
		plt.waypointY[26]=159744;
		plt.waypointY[27]=122880;
		plt.waypointY[28]=114688;
		plt.waypointY[29]=79872;
		plt.loop=1;
		plt.waypointIndex=0;
		plt.moveTimer=0;

		// Resets every bound here rather than relying on the field initializer, since an earlier
		// stage may have changed them.
		bounds[0] =28672;
		bounds[1] =290816;
		bounds[2] =12544;
		bounds[3] =9984;
		bounds[4] =15;
		bounds[5] =0;

		setActorInfo(1,40960,581632,7,27,18,1,1);
		setActorInfo(2,24576,544768,27,9,0,1,1);
		setActorInfo(3,32768,311296,7,34,18,1,1);
		setActorInfo(4,0,258048,21,12,0,1,1);
		setActorInfo(5,0,235520,21,12,0,1,1);
		setActorInfo(6,8192,176128,21,12,0,1,1);
		setActorInfo(7,8192,98304,21,12,0,1,1);
		// Uses enemies[1..9] and fills sprite slots 2..10, so enemies needs at least 10 entries
		// and sprites at least 11.
		for(int i=1;i<10;i++){
			setTileInfo(i+1,enemies[i].x,enemies[i].y,2,0,4,2);
			sprites[i+1].enemyIndex=i;
			sprites[i+1].flags[4]=1;
		}
		sprites[5].health=2;
		sprites[6].health=2;
		sprites[2].behavior=4;
		sprites[4].behavior=4;
		// Slots 9 and 10 were already set by the loop above. These calls replace them, and
		// flags[4] on slot 10 is cleared again, so they must come after the loop.
		setTileInfo(9,2048,241664,1,1,2,3);
		setTileInfo(10,43008,669696,1,4,0,2);
		sprites[10].flags[4]=0;
		setTileInfo(11,2048,653312,1,0,0,2);
		sprites[11].flags[4]=0;
		setTileInfo(12,38912,600064,1,4,0,2);
		sprites[12].flags[4]=0;
		checkpointIndex=0;
		// 38 ints is 19 x,y points.
		closedCount=38;
		checkpoints=new int[closedCount];
		checkpoints[0]=2048;
		checkpoints[1]=604160;
		checkpoints[2]=43008;
		checkpoints[3]=563200;
		checkpoints[4]=14336;
		checkpoints[5]=509952;
		checkpoints[6]=18432;
		checkpoints[7]=468992;
		checkpoints[8]=26624;
		checkpoints[9]=460800;
		checkpoints[10]=40960;
		checkpoints[11]=356352;
		checkpoints[12]=38912;
		checkpoints[13]=337920;
		checkpoints[14]=26624;
		checkpoints[15]=260096;
		checkpoints[16]=26624;
		checkpoints[17]=239616;
		checkpoints[18]=30720;
		checkpoints[19]=210944;
		checkpoints[20]=14336;
		checkpoints[21]=129024;
		checkpoints[22]=38912;
		checkpoints[23]=116736;
		checkpoints[24]=43008;
		checkpoints[25]=96256;
		checkpoints[26]=10240;
		checkpoints[27]=59392;
		checkpoints[28]=40960;
		checkpoints[29]=59392;
		checkpoints[30]=14336;
		checkpoints[31]=28672;
		checkpoints[32]=24576;
		checkpoints[33]=30720;
		checkpoints[34]=38912;
		checkpoints[35]=8192;
		checkpoints[36]=6144;
		checkpoints[37]=6144;
		// platforms 1..5 each carry sprite 13..17
		for(int i=1;i<6;i++){
			platforms[i].kind=1;
			platforms[i].speed=2;
			platforms[i].phase=2;
			platforms[i].w=3072;
			platforms[i].h=12032;
			platforms[i].loop=0;
			platforms[i].waypointIndex=0;
			platforms[i].moveTimer=0;
			platforms[i].linkedSprite=12+i;
		}
		platforms[1].x=36864;
		platforms[1].y=491520;
		platforms[1].waypointCount=2;
		platforms[1].waypointX=new int[2];
		platforms[1].waypointX[0]=36864;
		platforms[1].waypointX[1]=36864;
		platforms[1].waypointY=new int[2];
		platforms[1].waypointY[0]=512000;
		platforms[1].waypointY[1]=532480;
		setTileInfo(13,platforms[1].x,platforms[1].y,1,2,0,2);
		platforms[2].x=36864;
		platforms[2].y=409600;
		platforms[2].waypointCount=2;
		platforms[2].waypointX=new int[2];
		platforms[2].waypointX[0]=36864;
		platforms[2].waypointX[1]=36864;
		platforms[2].waypointY=new int[2];
		platforms[2].waypointY[0]=430080;
		platforms[2].waypointY[1]=450560;
		setTileInfo(14,platforms[2].x,platforms[2].y,1,2,0,2);
		platforms[3].x=4096;
		platforms[3].y=368640;
		platforms[3].waypointCount=2;
		platforms[3].waypointX=new int[2];
		platforms[3].waypointX[0]=4096;
		platforms[3].waypointX[1]=4096;
		platforms[3].waypointY=new int[2];
		platforms[3].waypointY[0]=389120;
		platforms[3].waypointY[1]=409600;
		setTileInfo(15,platforms[3].x,platforms[3].y,1,2,0,2);
		platforms[4].x=32768;
		platforms[4].y=348160;
		platforms[4].waypointCount=2;
		platforms[4].waypointX=new int[2];
		platforms[4].waypointX[0]=28672;
		platforms[4].waypointX[1]=28672;
		platforms[4].waypointY=new int[2];
		platforms[4].waypointY[0]=368640;
		platforms[4].waypointY[1]=389120;
		setTileInfo(16,platforms[4].x,platforms[4].y,1,2,0,2);
		platforms[5].x=36864;
		platforms[5].y=143360;
		platforms[5].waypointCount=2;
		platforms[5].waypointX=new int[2];
		platforms[5].waypointX[0]=36864;
		platforms[5].waypointX[1]=40960;
		platforms[5].waypointY=new int[2];
		platforms[5].waypointY[0]=151552;
		platforms[5].waypointY[1]=176128;
		setTileInfo(17,platforms[5].x,platforms[5].y,1,2,0,2);
		// Only actorData rows 0..3 are set up for this stage.
		for(int i=0;i<4;i++){
			actorData[i][2]=4096;
			actorData[i][3]=4096;
			actorData[i][5]=20;
			actorData[i][4]=1;
			actorData[i][6]=0;
		}
		actorData[0][0]=20480;
		actorData[0][1]=12288;
		actorData[1][0]=16384;
		actorData[1][1]=40960;
		actorData[2][0]=36864;
		actorData[2][1]=49152;
		actorData[3][0]=4096;
		actorData[3][1]=20480;
	}
	// builds one of two layouts, chosen by flags[1]
	private static final void applyVariant(){
		// Any value other than 1, including the initial 0, takes the second layout.
		if(flags[1]==1){
			cursorPixelX=30720;
			bufferSize=129024;
			setTileInfo(0,55296,124928,1,0,7,10);
			animFrame=1;
			setTileInfo(1,47104,124928,1,0,7,10);
			// Raises health to a floor of 5 and never lowers a higher value.
			if(sprites[0].health<5){
				sprites[0].health=5;
			}
			if(sprites[1].health<5){
				sprites[1].health=5;
			}
			sprites[2].flags[4]=0;
			sprites[3].flags[4]=0;
			sprites[4].flags[4]=0;
			sprites[5].flags[4]=0;
			sprites[6].flags[4]=0;
			sprites[7].flags[4]=0;
			guardTable[0][5]=1;
			guardTable[0][4]=0;
			guardTable[0][6]=1;
			guardTable[0][0]=59392;
			guardTable[0][1]=120832;
			guardTable[1][5]=1;
			guardTable[1][4]=40;
			guardTable[1][6]=0;
			guardTable[1][0]=6144;
			guardTable[1][1]=14336;
			guardTable[2][5]=1;
			guardTable[2][4]=40;
			guardTable[2][6]=0;
			guardTable[2][0]=6144;
			guardTable[2][1]=30720;
			guardTable[3][5]=1;
			guardTable[3][4]=40;
			guardTable[3][6]=0;
			guardTable[3][0]=22528;
			guardTable[3][1]=30720;
			guardTable[4][5]=2;
			guardTable[4][4]=6;
			guardTable[4][6]=0;
			guardTable[4][0]=-12288;
			guardTable[4][1]=-12288;
			guardTable[5][5]=2;
			guardTable[5][4]=6;
			guardTable[5][6]=0;
			guardTable[5][0]=-12288;
			guardTable[5][1]=-12288;
			guardTable[6][5]=2;
			guardTable[6][4]=6;
			guardTable[6][6]=0;
			guardTable[6][0]=-12288;
			guardTable[6][1]=-12288;
			sprites[0].flags[0]=0;
			sprites[1].flags[0]=0;
			sprites[0].flags[1]=0;
			sprites[1].flags[1]=0;
			sprites[0].flags[2]=0;
			sprites[1].flags[2]=0;
			sprites[0].flags[6]=1;
			sprites[0].params[6]=3;
			setTileInfo(2,10240,108544,1,0,0,2);
			setTileInfo(3,34816,92160,1,4,0,2);
			setTileInfo(4,43008,104448,1,6,0,2);
			setTileInfo(5,59392,96256,1,0,0,2);
			setTileInfo(6,6144,83968,1,2,0,2);
			setTileInfo(7,18432,71680,1,0,0,2);
			setTileInfo(8,59392,75776,1,2,0,2);
			setTileInfo(9,6144,34816,1,2,0,2);
			setTileInfo(10,22528,38912,1,0,0,2);
			setTileInfo(11,51200,34816,1,0,0,2);
			setTileInfo(12,6144,6144,1,0,0,2);
			setTileInfo(13,22528,14336,1,0,0,2);
			setTileInfo(14,51200,6144,1,4,0,2);
			bufferStep=0;
			// The explicit positions below cover rows 0..4, which matches enemyCount = 5.
			// actorData needs at least enemyCount rows.
			for(int i=0;i<enemyCount;i++){
				actorData[i][2]=4096;
				actorData[i][3]=4096;
				actorData[i][5]=20;
				actorData[i][4]=1;
				actorData[i][6]=0;
			}
			actorData[0][0]=4096;
			actorData[0][1]=106496;
			actorData[1][0]=16384;
			actorData[1][1]=53248;
			actorData[2][0]=32768;
			actorData[2][1]=90112;
			actorData[3][0]=36864;
			actorData[3][1]=12288;
			actorData[4][0]=49152;
			actorData[4][1]=73728;
			sprites[0].flags[7]=1;
			sprites[1].flags[7]=1;
		}
		else{
			setTileInfo(0,14336,98304,1,6,5,10);
			animFrame=1;
			setTileInfo(1,10240,98304,1,6,5,10);
			sprites[0].flags[0]=0;
			sprites[1].flags[0]=0;
			sprites[0].flags[1]=0;
			sprites[1].flags[1]=0;
			sprites[0].flags[2]=0;
			sprites[1].flags[2]=0;
			guardTable[0][5]=1;
			guardTable[0][4]=6;
			guardTable[0][6]=1;
			guardTable[0][0]=43008;
			guardTable[0][1]=67584;
			cursorPixelX=18432;
			bufferSize=32768;
			setTileInfo(2,18432,83968,1,0,0,2);
			setTileInfo(3,22528,63488,1,6,0,2);
			sprites[2].state=0;
			sprites[3].state=0;
			// Replaces any earlier ghost target arrays with fresh 4-entry ones, so stale entries
			// from another stage cannot remain.
			ghostTargetsX=new int[4];
			ghostTargetsY=new int[4];
			ghostTargetsX[0]=38912;
			ghostTargetsY[0]=83968;
			ghostTargetsX[1]=10240;
			ghostTargetsY[1]=83968;
			ghostTargetsX[2]=22528;
			ghostTargetsY[2]=47104;
			ghostTargetsX[3]=22528;
			ghostTargetsY[3]=63488;
			sprites[0].flags[7]=1;
			sprites[1].flags[7]=1;
		}
	}
}
