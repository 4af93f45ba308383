package MILE;

class GameScreen
{
	static Canvas canvas;

    Slot[] slots =
    {
        null, null, null, null
    };

    static byte advanceFlag = 1;

    static int anchorIndex = -1;

    static int tickCounter = 0;

    static int mode = 0;

    static int activeIndex2 = -1;

    static int  bonus = 0;

    static int  aCount = 0;

    static int cameraX = 0;

    static int cameraY = 0;

			/**
			 * Non-zero while an event is pending; player input is only handled when 0.
			 */
    static int pauseTimer = 0;

			/**
			 * Index of the event text to show.
			 */
    static int messageIndex = 0;

			/**
			 * 1 when the player may switch between the two characters.
			 */
    static int animFrame = 0;

    static int animTimer = 0;

    static int  messageShowing = 0;

    static int cursorX = 0;

    static int checkpointX = 0;

    static int checkpointY = 1;

    static int  spareValue = 0;

    static int active = 1;

    static String[] hintTexts;

			static int score = 0;
    	static int rowCount = 0;
    	static int colCount = 0;
    	static int spriteCount2 = 13;
    	static int enemyCount = 5;
    	static Sprite[] sprites;
    	static Enemy[] enemies;
    	static Platform[] platforms;
    	static int[][] actorData;
    	static int[][] guardTable;

    	static int cursorPixelX = 200 << 8;
    	static int bufferSize = 256 << 8;
    	static int bufferStep = 1;
    	static int bufferLimit = 192 << 8;

    	static byte[] flags ={0, 0, 0, 0, 0};
    	static long accumulatorA = 0;
    	static long startTime = 0;
    	static long scrollY = 30;
    	static int activeIndex = 0;

    	static int helpStage = 0;

    	/**
		 * Movement step (x, y) for each of the eight directions.
		 */
		static int[] velocityTable ={3 << 8, 0, 443, 443, 0, 3 << 8, -443, 443,
			-3 << 8, 0, -443, -443, 0, -3 << 8, 443, -443};

    static int targetX = 0;

    static int targetY = 0;

    /**
     * Runs one frame of player logic: hazards, item use, key handling, movement, mounting and
     * partner AI. Positions are fixed point with 8 fraction bits, so x >> 8 is pixels.
     */
    private static final void updatePlayers()
    {
	int inZone;
	// Once flags[2] is set, only modes 0 and 5 keep running; mode 0 stops instead when flags[4] is
	// set.
	if (mode != 0 && mode != 5 && flags[2] == 1)
	{
	    return;
	}
	if (mode == 0 && flags[4] == 1)
	{
	    return;
	}
		if (mode ==2)
		{
		    // Tests both characters against platforms[1]'s box, centred on its x and y and
		    // extending half its width and height each way. A hit kills only one of them, the
		    // active one first.
		    inZone = isInRect(sprites[activeIndex].x >>8, sprites[activeIndex].y >>8,
			(platforms[1].x >>8 )-(platforms[1].w >>8 >>1), (platforms[1].y >>
			    8)-(platforms[1].h >>8 >>1),
			(platforms[1].x >>8 )+(platforms[1].w >>8 >>1),(platforms[1].y >>
			    8)+(platforms[1].h >>8 >>1 ));

		    int inZone2 = isInRect(sprites[activeIndex^1].x >>8,
			sprites[activeIndex^1].y >>8,
			(platforms[1].x >>8 )-(platforms[1].w >>8 >>1), (platforms[1].y >>
			    8)-(platforms[1].h >>8 >>1),
			(platforms[1].x >>8 )+(platforms[1].w >>8 >>1),(platforms[1].y >>
			    8)+(platforms[1].h >>8 >>1 ));

		    if(platforms[1].active ==1 )
		    {
			if(inZone==1 || inZone2==1)
			{
			    if(inZone==1)
			    {
				sprites[activeIndex].health=0;
			    }
			    else
			    if(inZone2==1)
			    {
				sprites[activeIndex^1].health=0;
			    }
			}
		    }
		}
		else
		if(mode==1 || (mode==5 && flags[2]==1))
		{
		    if(bufferStep==1)
		    {
		     inZone = isInRect(sprites[activeIndex].x >>8, sprites[activeIndex].y >>8,
			((cursorPixelX) >>8)-8, (bufferSize >>8),
			((cursorPixelX >>8))+8 ,(bufferSize >>8)+20);
			if(inZone==1)
			{
			    // push the player back one step
			    sprites[activeIndex].walkFrame++;
			    int temp= sprites[activeIndex].direction;
			    // Adding 4 modulo 8 gives the opposite direction: entry 4 is (-768, 0) against
			    // entry 0 at (768, 0). One step is undone this way, then the heading is restored.
			    sprites[activeIndex].direction +=4 ;
			    if(sprites[activeIndex].direction >7)
				sprites[activeIndex].direction -=8;
			    sprites[activeIndex].x += velocityTable [(sprites[activeIndex].direction <<1) +0] ;
			    sprites[activeIndex].y += velocityTable [(sprites[activeIndex].direction <<1) +1] ;
			    sprites[activeIndex].direction=temp;
			}
		    }

		    if(flags[0]==1 && flags[1]==1)
		    {
			// Raw fixed-point coordinates are compared here, so 40 << 10 = 160 << 8, and the box
			// spans pixels (160, 16) to (224, 32).
			inZone = isInRect(sprites[activeIndex].x , sprites[activeIndex].y,
				40 <<10,4 <<10,56 << 10 ,8 << 10);
			  int inZone1 = isInRect(sprites[activeIndex^1].x , sprites[activeIndex^1].y,
				40 <<10,4 <<10,56 << 10 ,8 << 10);

			if(inZone==1 && inZone1==1 && pauseTimer==0 )
			{
			    if(mode==5 && accumulatorA>0)
			    {
				if(messageShowing==0)
				{
				    flags[3] =1;
				    messageIndex=4;
				    pauseTimer=1;
				    active=0;
				}
			    }
			    else
			    {
				messageIndex=3;
				flags[2]= 1;
				pauseTimer=1;
				active=0;
			    }
			}
			// accumulatorA is signed; zero triggers neither the positive nor the negative message.
			if(mode==5 && accumulatorA<0)
			{
			    if(messageShowing==0)
			    {
				messageIndex=6;
				pauseTimer=1;
			    }
			}
		    }

		}

		    if(mode==1 || mode==0 || mode==5 || mode==4)
		    {
			    int s=0;
			    helpStage=0;
			for(int i=0; i< enemyCount; i++)
			{
			    if(actorData[i][5]==20)
			    {
				    // The outer 48x48 box only ranks nearby actors; helpStage keeps the highest
				    // collideDirection result across them.
				    inZone = isInRect(sprites[activeIndex].x >>8, sprites[activeIndex].y >>8,
					(actorData[i][0]>>8)-16, (actorData[i][1]>>8)-16,
					(actorData[i][0]>>8)+32 ,(actorData[i][1] >>8)+32);
				    if(inZone==1 )
				    {
					if(actorData[i][4]==1)
					{
					    s=collideDirection(sprites[activeIndex].direction,
						    (sprites[activeIndex].x >>8)-Canvas.cameraX,
						    (sprites[activeIndex].y >>8)-Canvas.cameraY,
						    (actorData[i][0]>>8)-Canvas.cameraX , (actorData[i][1]
							>>8)-Canvas.cameraY, i);
					    if(s>helpStage)
						helpStage=s;
					}
				    }
				    // Pickup needs the inner 16x16 box at the actor's corner; state 20 becomes 21
				    // so it is taken once.
				    inZone = isInRect(sprites[activeIndex].x >>8, sprites[activeIndex].y >>8,
					    actorData[i][0]>>8, actorData[i][1]>>8 ,(actorData[i][0]>>8)+16,
					    (actorData[i][1]>>8)+16);
				    if(inZone==1 )
				    {
					if(actorData[i][4]==1)
					{
					    sprites[activeIndex].selectedItem=20;
					    spawnEffect(sprites[activeIndex],activeIndex);
					    actorData[i][5]=21;
					    actorData[i][4]=0;
					}
				    }
			    }

			 }
		    }

		if(pauseTimer==0)
		{
		    if(Canvas.keyPressed[18]!=0)
		    {
			if(sprites[activeIndex].selectedItem<4)
			{

			    if(sprites[activeIndex].itemCount[sprites[activeIndex].selectedItem]> 0)
			    {
				if(sprites[activeIndex].selectedItem==0)
				{
				}

				    if(mode==0 && flags[0]==0)
				    {
					int flag=0;
					for(int k=0; k< 5; k++)
					{

					if(canSee(actorData[k][0],actorData[k][1],sprites[activeIndex])==1)
					    {
						if(actorData[k][5]==1)
						{

						    sprites[activeIndex].target=20+k;
						    spawnEffect(sprites[activeIndex],activeIndex);
						    // Setting k to 5 ends the loop at the first visible actor in state 1.
						    // That targeted use does not spend an item.
						    k=5;
						    flag=1;
						}

					    }
					}
					if(flag==0)
					{
					    spawnEffect(sprites[activeIndex],activeIndex);
					    sprites[activeIndex].itemCount[sprites[activeIndex].selectedItem]--;
					}
					}
				    else
				    {
					spawnEffect(sprites[activeIndex],activeIndex);
					sprites[activeIndex].itemCount[sprites[activeIndex].selectedItem]--;
				    }
			    }

			    // Item 0 never runs out: an empty count is refilled to 50.
			    if(sprites[activeIndex].selectedItem==0 && sprites[activeIndex].itemCount[0]==0 )
			    {
				sprites[activeIndex].itemCount[0]=50;

			    }
			}

			else if(sprites[activeIndex].selectedItem==4)
			{
			    enemies[sprites[activeIndex].mountIndex].use();
			}
			else if(sprites[activeIndex].selectedItem==8)
			{
			    if(distanceSquared(sprites[activeIndex].x , sprites[activeIndex].y ,
				cursorPixelX ,  bufferSize )<1024)
			    {
				bufferStep=0;
				sprites[activeIndex].hasItem[8]=0;
				sprites[activeIndex].selectedItem=0;
				if(mode==1)
				{

				    flags[1]=1;
				    messageIndex=2;
				    pauseTimer=1;
				}
			    }
			}
			else if(sprites[activeIndex].selectedItem==6)
			{
			    if(mode==5)
			    {
				if(flags[1]==1)
				{
				    int value=0;
				    // Only guard entries 1 to 3 are tested, and the last one in range wins, so
				    // value 0 means none.
				    for(int i=1; i<4 ; i++)
				    {
					if(distanceSquared(sprites[activeIndex].x,sprites[activeIndex].y,
					guardTable[i][0] , guardTable[i][1])<900)
					{
					    if(guardTable[i][4]==40)
					    {
						value=i;
					    }
					}
				    }
				    if(value>0)
				    {
					sprites[0].itemCount[6]--;
					// Uses the first of slots 4, 5 and 6 still at state 2. Only filling the third
					// removes item 6 and raises flags[2].
					if(guardTable[4][5]==2)
					{
					    guardTable[4][5] =1;
					    guardTable[4][0]=sprites[activeIndex].x;
					    guardTable[4][1]=sprites[activeIndex].y;
					    guardTable[value][4]=41;

					}
					else if(guardTable[5][5]==2)
					{
					    guardTable[5][5] =1;
					    guardTable[5][0]=sprites[activeIndex].x;
					    guardTable[5][1]=sprites[activeIndex].y;
					    guardTable[value][4]=42;

					}
					else if(guardTable[6][5]==2)
					{
					    guardTable[6][5] =1;
					    guardTable[6][0]=sprites[activeIndex].x;
					    guardTable[6][1]=sprites[activeIndex].y;
					    guardTable[value][4]=43;

					    sprites[activeIndex].hasItem[6]=0;
					    sprites[activeIndex].selectedItem++;
					    sprites[activeIndex].selectedItem%=8;
		    // This loop ends only if the character owns some item in slots 0 to 7.
		    while(sprites[activeIndex].hasItem[sprites[activeIndex].selectedItem]==0 )
			    {
				sprites[activeIndex].selectedItem++;
				sprites[activeIndex].selectedItem %= 8;
			    }
					    flags[2]=1;
					    messageIndex=3;
					    pauseTimer=1;
					}
				    }
				}
			    }
			}
			else if(sprites[activeIndex].selectedItem==5)
			{
			    if(distanceSquared(sprites[0].x,sprites[0].y,
					sprites[1].x,sprites[1].y)<400)
			    {
				sprites[activeIndex^1].direction=directionToward(sprites[activeIndex],sprites[activeIndex^1]);
				sprites[activeIndex].direction=directionToward(sprites[activeIndex^1],sprites[activeIndex]);
				// Both face each other and the partner is revived at 10 health.
				sprites[activeIndex^1].health=10;
				sprites[activeIndex].hasItem[5]=0;
				if(sprites[activeIndex].hasItem[0]==1)
				{
				    sprites[activeIndex].selectedItem=0;
				}
				else
				{
				    sprites[activeIndex].hasItem[7]=1;
				    sprites[activeIndex].selectedItem=7;
				}
			    }
			}
			else if(sprites[activeIndex].selectedItem==7)
			{
			    for(int i=0; i<enemyCount; i++)
			    {
				if(actorData[i][5]==20)
				{
				    if( actorData[i][4] ==1 )
				    {
					if(helpStage>1 )
					{
					    inZone = isInRect(sprites[activeIndex].x >>8,
						sprites[activeIndex].y>>8,
						(actorData[i][0]>>8)-16, (actorData[i][1]>>8)-16,
						(actorData[i][0]>>8)+32 ,(actorData[i][1] >>8)+32);
					    if(inZone==1)
					    {
						 // An actor is released only when helpStage equals its index plus 2.
						 if(helpStage-2 == i )
						{
						    actorData[i][4]=0;
						    actorData[i][6]=1;
						    if(mode==1)
						    {
							sprites[activeIndex].selectedItem=0;
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		     if(Canvas.keyPressed[15]!=0)
		    {
		    // && binds tighter than ||, so platforms[0].active == 0 is required only in modes 6
		    // and 4.
		    if((mode==6 || mode==4)&& platforms[0].active==0 || mode==3 || mode==5 ||
			    mode==1 || mode==2)
		    {
		        sprites[activeIndex].following ^= 1;
			// Only one character may follow at a time, and any pending auto-move of both is
			// cancelled.
			if(sprites[activeIndex].following ==1)
			{
			    sprites[activeIndex ^ 1].following=0;
			    sprites[activeIndex ^ 1].autoMove=0;
			    sprites[activeIndex ^ 1].pathPlanned=0;
			    sprites[activeIndex].autoMove=0;
			    sprites[activeIndex].pathPlanned=0;
			}
			else
			{
			    sprites[activeIndex ^ 1].autoMove=0;
			    sprites[activeIndex ^ 1].pathPlanned=0;
			}
		    }
		    }

		    if(Canvas.keyPressed[14]!=0)
		    {
			if(advanceFlag==0)
			{
			     sprites[activeIndex].selectedItem++;
			     sprites[activeIndex].selectedItem %= 9;
		    // Cycles over slots 0 to 8 and needs at least one owned item to terminate.
		    while(sprites[activeIndex].hasItem[sprites[activeIndex].selectedItem]==0 )
			    {
				sprites[activeIndex].selectedItem++;
				sprites[activeIndex].selectedItem %= 9;
			    }
			}
			if(sprites[activeIndex].selectedItem==3)
			{
			    // Choosing item 3 records the current position as the target.
			    targetX=sprites[activeIndex].x;
			    targetY=sprites[activeIndex].y;
			}
		    }
		    if(sprites[activeIndex].state==2 && sprites[activeIndex].selectedItem==4 )
		    {
			// mounted: the keys steer the mount
			if(Canvas.keyHeld[4]!=0 || Canvas.keyHeld[21]!=0)
			{
			    sprites[activeIndex].direction
				=enemies[sprites[activeIndex].mountIndex].turnLeft();
			}
			else if(Canvas.keyHeld[5]!=0 || Canvas.keyHeld[22]!=0)
			{
			    sprites[activeIndex].direction =enemies[sprites[activeIndex].mountIndex].turnRight();
			}
			if(Canvas.keyPressed[6]!=0 && sprites[activeIndex].selectedItem==4 )
			{
			    enemies[sprites[activeIndex].mountIndex].use();
			}

			if(enemies[sprites[activeIndex].mountIndex].shouldTrigger()==1)
			{
			    spawnEffect(sprites[activeIndex],activeIndex);
			}
		    }
		    else
		    {
 			inZone =-1;
			// && binds tighter than ||: key 4 alone sets direction 5, or key 21 together with 19
			// does. inZone ends as -1 for no key, 1 for keys 4, 6, 10 and 12, and 0 when any of 19
			// to 22 is held.
			if(Canvas.keyHeld[4]!=0 || Canvas.keyHeld[21]!=0  && Canvas.keyHeld[19]!=0 )
			{
			    inZone=1;
			    sprites[activeIndex].direction = 5;
			}
			if(Canvas.keyHeld[6]!=0 || Canvas.keyHeld[22]!=0 && Canvas.keyHeld[19]!=0 )
			{
			    inZone=1;
			    sprites[activeIndex].direction =7;
			}

			if(Canvas.keyHeld[12]!=0 || Canvas.keyHeld[22]!=0 && Canvas.keyHeld[20]!=0 )
			{
			    inZone=1;
			    sprites[activeIndex].direction =1;
			}

			if(Canvas.keyHeld[10]!=0 || Canvas.keyHeld[21]!=0  && Canvas.keyHeld[20]!=0)
			{
			    inZone=1;
			    sprites[activeIndex].direction =3;

			}
			if(Canvas.keyHeld[21]!=0 || Canvas.keyHeld[22]!=0 || Canvas.keyHeld[19]!=0  || Canvas.keyHeld[20]!=0 )
			{
			    inZone=0;
			}

			// Later assignments win, so 20 overrides 19, 19 overrides 22, and 22 overrides 21.
			if(inZone==0)
			{
			    if(Canvas.keyHeld[21]!=0  )
				 sprites[activeIndex].direction = 4;

			    if(Canvas.keyHeld[22]!=0  )
				sprites[activeIndex].direction =0;

			    if(Canvas.keyHeld[19]!=0  )
				sprites[activeIndex].direction = 6;

			    if(Canvas.keyHeld[20]!=0  )
				sprites[activeIndex].direction = 2;
			}

			if(inZone==-1)
			{
			    if(sprites[activeIndex].autoMove!=1)
				sprites[activeIndex].walkFrame=0;

			}
			else
			{
			    resetPendingSprites();
			    sprites[activeIndex].walkFrame++;
			}

			// walkFrame cycles 1 to 4 while moving; 0 means standing.
			if(sprites[activeIndex].walkFrame==5)
			{
			    sprites[activeIndex].walkFrame=1;
			}

			}

		    int result;

		    if(sprites[activeIndex].walkFrame!=0 && sprites[activeIndex].autoMove==0 )
		    {
			result=0;
			// X is moved and resolved before y so a blocked axis does not stop the other. Only the
			// y result ends the walk.
			sprites[activeIndex].x +=velocityTable [(sprites[activeIndex].direction<<1) +0] ;
			resolveMove(0, sprites[activeIndex]);
			sprites[activeIndex].y +=velocityTable [(sprites[activeIndex].direction<<1) +1] ;
			result=resolveMove(1, sprites[activeIndex]);
			if(result==1)
			{
			    sprites[activeIndex].walkFrame=0;
			}
		    }

		// Shift binds looser than minus: with colCount 20 the limit is (320 - 8) << 8, keeping 8
		// pixels from the map edge. rowCount bounds x and colCount bounds y.
		if(sprites[activeIndex].y >(colCount <<4 ) -8   <<8  )
		{
		    sprites[activeIndex].y =(colCount <<4 ) -8   <<8 ;
		}
		if(sprites[activeIndex].x >(rowCount <<4 ) -8   <<8  )
		{
		    sprites[activeIndex].x =(rowCount <<4 ) -8   <<8 ;
		}
	    if(sprites[activeIndex].y <8 <<8 )
	    {
	    sprites[activeIndex].y =8 <<8;
	    }
	    if(sprites[activeIndex].x <8 <<8 )
	    {
		sprites[activeIndex].x =8 <<8;
	    }

	    if(sprites[activeIndex^1 ].y <8 <<8 )
	    {
	    sprites[activeIndex^1 ].y =8 <<8;
	    }
	    if(sprites[activeIndex^1 ].x <8 <<8 )
	    {
		sprites[activeIndex^1].x =8 <<8;
	    }
		    if(sprites[activeIndex^1].y >(colCount <<4 ) -8   <<8  )
		    {
			sprites[activeIndex^1].y =(colCount <<4 ) -8   <<8 ;
		    }
		    if(sprites[activeIndex^1].x >(rowCount <<4 ) -8   <<8  )
		    {
			sprites[activeIndex^1].x =(rowCount <<4 ) -8   <<8 ;
		    }

		  boolean mainFlag=false;
		  // Only character 0 can mount. mainFlag means it stands within 12 pixels of an active
		  // enemy; otherwise it is dismounted below.
		  for(int i=0 ; i<10; i++)
		    {
			if( enemies[i].active !=0 )
			{
				if(activeIndex==0)
				{
				    inZone = isInRect(sprites[activeIndex] .x >>8,
					sprites[activeIndex] .y >>8,
					(enemies[i].x>>8)-12 ,
					(enemies[i].y>>8)-12,(enemies[i].x >>8)+12,
					(enemies[i].y >>8)+12 );
				   if(inZone==1)
				   {
					  if(enemies[i].occupied==0  )
					  {
						  if(sprites[activeIndex].selectedItem==4)
						  {
						  sprites[activeIndex].x=enemies[i].x;
						  sprites[activeIndex].y=enemies[i].y;

						  enemies[i].occupied=1;
						  sprites[activeIndex].state=2;
						   sprites[activeIndex].mountIndex= i;
						     enemies[i].direction=enemies[i].startDirection;
						  }

					  }
					  mainFlag=true;
					  if(enemies[i].occupied==1 && sprites[activeIndex].state==1)
					  {
					      // On foot, stepping into an occupied mount reverts to the previous
					      // position.
					      sprites[activeIndex].x=sprites[activeIndex].prevX;
					      sprites[activeIndex].y=sprites[activeIndex].prevY;
					  }

					  if(enemies[i].occupied==1 && sprites[activeIndex].state==2 && sprites[activeIndex].selectedItem!=4)
					  {
					      enemies[i].occupied=0;
					      sprites[activeIndex].state=1;

					  }

					  sprites[activeIndex].hasItem[4]=1;
				   }
				}
			}
		      }

		     if(mainFlag==false)
		     {
			    sprites[activeIndex].mountIndex=-1;
			    sprites[activeIndex].hasItem[4]=0;
			    sprites[activeIndex].state=1;

		     }
		     else
		     {
			 sprites[activeIndex].state=2;
			  sprites[activeIndex].hasItem[4]=1;
		      }

		    if(sprites[activeIndex].following ==1 )
		    {
			    // The partner's destination is reset to the leader every frame.
			    setDestination(activeIndex^1, sprites[activeIndex].x, sprites[activeIndex].y, (byte) 1);
		    }

		  for(int x=0; x<2 ; x++)
		  {

			  if(sprites[x].state>0 && sprites[x].autoMove ==1)
			  {

			  // Paths are planned once per destination while farther than distanceSquared 400,
			  // until pathPlanned is cleared.
			  if(distanceSquared(sprites[x].x,sprites[x].y,sprites[x].destX,sprites[x].destY) >400)
			  {
			      if(sprites[x].pathPlanned ==0 )
			      {
				  planPath(sprites[x]);
				  sprites[x].pathIndex=0;
			      }
			      stepAlongPath(Canvas.cameraX,Canvas.cameraY,sprites[x]);
			  }
			  }
			  if(sprites[x].state>0)
			  {
			    if(sprites[x].health <=0)
				    sprites[x].state=0;
			     // Collisions are resolved only for characters inside the screen rectangle.
			     if(isInRect( (sprites[x].x >>8) -Canvas.cameraX,
			      (sprites[x].y >>8)-Canvas.cameraY,0,0, Canvas.screenWidth
			     ,Canvas.screenHeight )==1)
			    {
				resolveCollisions(x) ;
			    }
			  }
		   }

		    if(mode==4 || mode==6||mode==2|| mode==0)
		    {
			if(platforms[0].active!=1 && sprites[activeIndex].selectedItem!=4 )
			    selectNearestTarget();
		    }
		    else
		    {
			selectNearestTarget();
		    }
		}

    if(animFrame==1 && Canvas.keyPressed[13]!=0 && pauseTimer==0  && platforms[0].active==0    )
	{

			// After the swap, the now-idle character falls back to item 0, else 5, else 7.
			activeIndex^=1;
		if( sprites[activeIndex^1].hasItem[0]==1)
		{
		    sprites[activeIndex^1].selectedItem=0;
		}
		else if(sprites[activeIndex^1].hasItem[5]==1)
		{
		    sprites[activeIndex^1].selectedItem=5;
		}
		else
		{
		    sprites[activeIndex^1].selectedItem=7;
		}
	}


	if(mode !=0)
	{
	    if( platforms[0].active==0)
	    {
		for(int y=2; y < spriteCount2; y++)
		{

		  if(canSee(sprites[y].x,sprites[y].y, sprites[activeIndex^1])==1)
		  {
		      if(sprites[y].state==1)
		      {
			  sprites[activeIndex^1].alerted=1;
			  sprites[activeIndex^1].direction=directionToward(sprites[y],sprites[activeIndex^1]);

			  // nextRandom() & 25 == 1 needs bit 0 set and bits 3 and 4 clear, 1 in 8 for uniform
			  // bits.
			  if(distanceSquared(sprites[activeIndex^1].x,sprites[activeIndex^1].y,sprites[y].x,sprites[y].y)<96*96 && (nextRandom()&25)==1 )
			  {
			      sprites[activeIndex^1].target=y;
				  spawnEffect(sprites[activeIndex^1],(activeIndex^1));
			  }
		      }
		  }
	      }
	      }
	    }
	    if(mode==2 && flags[0]==1 && pauseTimer==0)
	    {
		if( (nextRandom()&25)==1 )
		{
		    sprites[activeIndex^1].target=-10;
		    sprites[activeIndex^1].direction=directionToward(platforms[1].x,platforms[1].y,sprites[activeIndex^1]);

	 spawnEffect(sprites[activeIndex^1],(activeIndex^1));
		}
	    }

	}


			/**
			 * Picks up the items the active player stands on.
			 */
	private static final void checkTargets()
	{
	  for (int i =0; i <7; i++)
	    {
		if(guardTable[i][5]!=0)
		{
		    if(guardTable[i][6]==1)
		    {
			// dx and dy are in whole pixels, so 1024 is a 32 pixel radius and 28 is about 5
			// pixels.
			int dx= (sprites[activeIndex].x-guardTable[i][0])>>8;
					int dy= (sprites[activeIndex].y-guardTable[i][1])>>8;

					if((dx*dx)+(dy*dy)<1024    )
					{
					    if(guardTable[i][4]==9)
					    {
						guardTable[i][5]=1;
					    }
					}

			if((dx*dx)+(dy*dy)<28  )
			{
			    if(mode==3)
			    {
					if(guardTable[i][4]==16)
					{
					    guardTable[i][5]=1;
					    guardTable[i][6]=0;

					    // The platform enters from x = -16 pixels, or from 192 when the item lies
					    // right of 96 pixels (24 * 1024 = 96 << 8). It moves along a path that
					    // goes 48 pixels up from the item.
					    bufferLimit =-16<<8;

					    if(guardTable[i][0]>24*1024)
						bufferLimit =192<<8;

					    platforms[1].x = bufferLimit;
					    platforms[1].y = (guardTable[i][1]+12*1024);
					    platforms[1].pathX[0]= guardTable[i][0];
					    platforms[1].pathX[1]= bufferLimit;

					    platforms[1].pathY[0]= guardTable[i][1];
					    platforms[1].pathY[1]= guardTable[i][1]-12*1024;

					    platforms[1].active=1;
					    platforms[1].pathStep=0;
					    platforms[1].timer=0;

					}
			    }
			    else
				{

				   // The item type indexes hasItem directly. Type 8 is owned but never
				   // auto-selected.
				   sprites[activeIndex].hasItem[guardTable[i][4]]=1;

				   if( guardTable[i][4]!=8)
						sprites[activeIndex].selectedItem=(byte)guardTable[i][4];

						guardTable[i][5]=0;
				}


				    // In mode 1 every pickup raises flags[0] and message 1.
				    if(mode==1)
				    {
					flags[0]=1;
					messageIndex=1;
					pauseTimer=1;
				    }
			}

		    }
		}
	    }

    }

}
