/*
 * Animates a live wallpaper with OpenGL ES 1.x: a background (a waving two-colour gradient or a
 * fitted image), pulsing shine sprites, drifting textured elements that can shatter into chips,
 * and short-lived glitter sparks. The host calls the setters and TouchEvent, which only change
 * shared fields and flags; onSurfaceChanged performs the one-time GL setup and sets a pixel
 * projection with the origin at the bottom left. Each onDrawFrame runs fixed simulation steps at
 * 30 per second through Update, which advances elementMng, shineMng and glitterMng in that order.
 * It then draws the layers back to front. Elements spawn glitter through glitterMng, and a touch
 * or a timed roll breaks the largest element under the judge point.
 */
package jp.galrimex.crystal;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.galrimex.lwlib.Exif;
import jp.galrimex.lwlib.GLVertexBuffer;
import jp.galrimex.lwlib.Vector;
import jp.galrimex.lwlib.Vector2D;

public class MyRenderer implements GLWallpaperService.Renderer{

	
	
	static final int RESTRAIN_TIME		= 120;
	
	
	/**
	 * Two states for circle shines: pulsing alpha, or holding while Color steps toward a randomly
	 * chosen palette colour.
	 */
	static final int STATE_NORMAL		= 0;
	static final int STATE_EMIT			= 1;
	
				 
	
	
	/**
	 * Unscaled element size range in pixels. ELEMENT_SIZE_MAX times Scale also sets the off-screen
	 * margin that elements wrap around.
	 */
	static final float ELEMENT_SIZE_MIN = 15.0f;
	static final float ELEMENT_SIZE_MAX = 120.0f;
	
	/**
	 * Holds the main elements, of which the first Count of 200 are live, and a pool of 100 chips.
	 * Both share one vertex buffer and texture, and all quads go out in a single draw.
	 */
	class ElementMng{
	
		class Element{
			boolean Valid = false;
			
			float VelocityX;
			float VelocityY;
			
			float X,Y;
			float Rotation;
			float Size;
			/**
			 * Fractional frame index in [0, 64). Draw truncates it, so a TextureSpeed of 1.3
			 * sometimes skips a frame.
			 */
			float Texture;
			float Depth;
			float TextureSpeed;
			float TargetDepth;
			
			Vector vector = new Vector();
			/**
			 * Chips get -1. The parity of the index picks the spin direction and the mirrored
			 * texture; in Java -1 % 2 is -1, so chips take the odd branch.
			 */
			int Index;
			
			static final int TEXTURE_INDEX_MAX = 64;
			
			/**
			 * Respawns the element at x, y with random rotation, size and depth, and clears any
			 * push velocity. TextureSpeed is Depth * 1.3 clamped to at least 1, so depths below
			 * about 0.77 all animate at one frame per step.
			 */
			public void Set(int x,int y){

				X = x;
				Y = y;
				VelocityY = 0;
				VelocityX = 0;
				Valid = true;
				
				Rotation = Random( -3.14f, 3.14f );
				Size = Random( ELEMENT_SIZE_MIN, ELEMENT_SIZE_MAX );
				Depth = Random( 0.2f, 1.0f );
				TargetDepth = Depth;
				// Both bounds are ints, so the inclusive int overload applies and yields whole
				// frames 0 to 63.
				Texture = Random( 0, TEXTURE_INDEX_MAX-1 );
				TextureSpeed = Depth * 1.3f;
				
				if( TextureSpeed < 1.0f )
					TextureSpeed = 1.0f;
			}			
			Element(int index){
				Index = index;
			}
			/**
			 * c is true for main elements, which respawn when they wrap, and false for chips,
			 * which vanish instead.
			 */
			public void Update(boolean c){
				
				boolean reset = false;
				int dir=1;
				
				if( !Valid )
					return;
				
				// Even-indexed elements run forward through the 64 frames and odd ones run
				// backward, each wrapping back into [0, 64).
				if( Index % 2 == 0 ){
					Texture += TextureSpeed;
					if( Texture >= TEXTURE_INDEX_MAX )
						Texture -= TEXTURE_INDEX_MAX;
				}
				else{
					Texture -= TextureSpeed;
					if( Texture < 0 )
						Texture += TEXTURE_INDEX_MAX;
				}
				
				// The projection puts y = 0 at the bottom, so Dir 0 moves elements up and Dir 1
				// moves them down. Any other value keeps dir at 1.
				if( elementMng.Dir == 0 )
					dir =  1;
				if( elementMng.Dir == 1 )
					dir = -1;
				
				// Deeper elements move faster. For example, Depth 0.5 with Speed 1.0 moves 2.5 px
				// per step.
				float Velocity = Depth * elementMng.Speed * 5.0f * dir;
				Y += Velocity;
				{
					// The push velocity, given only to chips at creation, decays by 10% each step,
					// so a chip slides outward and then drifts with the flow.
					X += VelocityX;
					Y += VelocityY;
					VelocityX *= 0.90f;
					VelocityY *= 0.90f;
				}
				
				{
					float s;
					
					// s is the largest scaled element size. An element is wrapped once it is more
					// than 1.1·s past an edge and is placed s beyond the opposite edge, inside
					// that band, so it does not bounce straight back. With H 960 and Scale 1, Y >
					// 1092 becomes Y = -120.
					s = elementMng.Scale * ELEMENT_SIZE_MAX;
					
					if( Y < -s * 1.1f ){ Y = ScreenHeight + s; X = Random( 0, ScreenWidth ); reset = true; }
					if( Y > ScreenHeight + 1.1f * s ){ Y = -s; X = Random( 0, ScreenWidth ); reset = true; }
					
					if( X < -s * 1.1f ){ X = ScreenWidth + s; Y = Random( 0, ScreenHeight ); reset = true; }
					if( X > ScreenWidth + 1.1f * s ){ X = -s; Y = Random( 0, ScreenHeight ); reset = true; }
				}
			
				// A main element is fully re-randomised at its wrapped position; a chip simply
				// ends.
				if( reset ){
					
					if( c )
						Set( (int)X, (int)Y );
					else
						Valid = false;
					
				}
				
				// Random(0,1000) returns 1001 values, so about 1% of steps pick a new target
				// depth.
				if( Random(0,1000) < 10 ){
					TargetDepth = Random( 0.2f, 1.0f );
					TextureSpeed = TargetDepth * 1.3f;
					
					if( TextureSpeed < 1.0f )
						TextureSpeed = 1.0f;
				}
				
				// Depth eases toward TargetDepth by 0.01 per step, snapping once within that step,
				// so going from 0.2 to 1.0 takes about 80 steps.
				if( TargetDepth - Depth < -ELEMENT_CHANGE_DEPTH )
					Depth -= ELEMENT_CHANGE_DEPTH;
				else if( TargetDepth - Depth > ELEMENT_CHANGE_DEPTH )
					Depth += ELEMENT_CHANGE_DEPTH;
				else
					Depth = TargetDepth;


								// glitter


				if( Size > ELEMENT_SIZE_MAX * 0.4f ){
					// Inside the size gate, which lets only elements larger than 48 px unscaled
					// (40% of max) sparkle, GlitterRate is a percentage out of 101 values per
					// step.
					if( Random(0, 100 ) < GlitterRate ){
						// w is the jitter half-width around the centre. The spark inherits the
						// element's velocity, so it travels with it, and Size/60 sets its scale.
						float w = elementMng.Scale * Size * 0.2f;
						int Type;
						
						// type 0 is the large glitter, type 1 the normal one
						if( Random( 0, 100 ) < 2 )
							Type = 0;
						else Type = 1;
						
						glitterMng.Set( X+Random(-w, w), Y+Random(-w,w), Velocity, Size/60.0f,Type );
					}

					// Chips never sprinkle. With more than 20 live elements, only indices below 30
					// do, which keeps the sprinkle count bounded.
					boolean SprinkleOK = false;
					
					if( Index != -1 ){
						if( elementMng.Count > 20 && Index  < 30 ) SprinkleOK = true;
						if( elementMng.Count <= 20 )			  SprinkleOK = true;
					}
					
					if( SprinkleOK ){
						if( elementMng.SprinkleGlitter )
							if( Random(0, 100 ) < 40 ){
								float w = elementMng.Scale * Size * 0.2f;
								float	sx = X+Random(-w, w ),
										sy = Y+Random(-w, w );
										
								// The sprinkle starts w behind the direction of travel and moves 1
								// px per step against it, so it trails the element.
								sy += -dir*1.0f * w;
								
								glitterMng.Set( sx, sy, -dir*1.0f, 1.0f, 2 );
							}
							
					}
					
				}

			
			}
			
			void Draw(GLVertexBuffer Vertex,float scale){
				
				if( !Valid )
					return;
				
				// The local Size shadows the field and is the on-screen size. The quad's half
				// extents are half of it.
				float Size = this.Size * scale;
				
				if( Index % 2 == 0 )
					Vertex.SetSTRect( (int)Texture, 8, 8 );
				else
					Vertex.SetSTRectReversal( (int)Texture, 8, 8 );
				
				Vertex.SetVertexRotRect( X,Y ,Size / 2, Size / 2, Rotation );
			}
			
		};	
	


		/**
		 * The arrays are sized by constants declared just below; as compile-time constants they
		 * are already set when the fields are created.
		 */
		Element[] element = new Element[ELEMENT_MAX];
		Element[] element_chip = new Element[ELEMENT_CHIP_MAX];
		
		static final int ELEMENT_MAX = 200;
		static final int ELEMENT_CHIP_MAX = 100;
		
		/**
		 * Maximum change in depth per step, used by Element.Update.
		 */
		static final float ELEMENT_CHANGE_DEPTH = 0.01f;

		int GetElementMax(){ return ELEMENT_MAX; }
		
		ElementMng(){
			ChangeType = false;
		}
		GLVertexBuffer Vertex = new GLVertexBuffer();
		
		/**
		 * Must run on the GL thread with a live context, because it loads the texture. It builds
		 * every element and chip object so that later loops never meet null.
		 */
		void Init(GL10 gl,Resources resource){
			
			int i;
			
			for(i=0;i<ELEMENT_MAX;i++)
				element[ i ] = new Element( i );
			
			for(i=0;i<ELEMENT_CHIP_MAX;i++)
				element_chip[ i ] = new Element( -1 );
			
			Vertex.CreateVertex( 4, ELEMENT_MAX * 3, false );
			Vertex.CreateST(false);

			// The initial texture always matches Type 0. Later type changes reload it in Draw.
			Vertex.LoadAlpha(gl,resource,R.drawable.element_a);
			
			BrokenTimer = 0;			
		}
		
		int BrokenTimer;
		
		/**
		 * Scatters all 200 elements, not just Count, across the width and a height stretched by
		 * the wrap margin, so raising Count later shows elements already spread out.
		 */
		void Reset(){
			int s;
			int i;
			
			s = (int)( elementMng.Scale * ELEMENT_SIZE_MAX );
			
			for(i=0;i<ELEMENT_MAX;i++){
				
				int x,y;
			
				x = Random( 0, ScreenWidth );
				y = Random( -s, ScreenHeight + s );
				
				element[ i ].Set( x, y);
				
			}
		}
		
		/**
		 * Splits a broken element into chips placed in a disc around (x, y). Each chip takes
		 * 0.2–0.7 of the parent size, and the fractions sum to at most 2.5. The loop stops once
		 * they pass 2.3, or when free slots run out.
		 */
		void CreateChips(float x,float y,float size){
			
			// サイズオーバーチェック
			
			float	SizeAll=0;
			
			// A zero size produces no chips. Broken main elements are left with Size 0 and cannot
			// be hit again anyway.
			if( size <= 0 )
				return;
			
			// Example: size 100 at Scale 1 gives Range ≈ 27.3, and candidates must fall within
			// 0.8·Range ≈ 21.9 px.
			float Range = elementMng.Scale * size * 0.2734375f;
			
			for(int i=0;i<ELEMENT_CHIP_MAX;i++){
				
				if( !element_chip[i].Valid ){
					
					float rx = Random( -Range, Range ), ry = Random( -Range, Range );
					
					// A rejected offset skips this free slot for this call rather than retrying
					// it, so fewer chips than slots may appear.
					if( Vector2D.GetLength( rx, ry ) > Range*0.80 )
						continue;
					
					element_chip[i].Set( (int)( x + rx ), (int)( y + ry ) );

					// The initial push points away from the break centre and is proportional to
					// the offset, at most 0.8·2 = 1.6 px per step.
					element_chip[i].VelocityX = rx / Range * 2.0f;
					element_chip[i].VelocityY = ry / Range * 2.0f;
					
					float ChipSize = Random( 0.2f, 0.7f );

					// Example: with 2.1 used and a roll of 0.6, the chip gets 0.4, the total
					// reaches 2.5, and the loop breaks.
					if( SizeAll + ChipSize > 2.5f )
						ChipSize = 2.5f - SizeAll;
					
					element_chip[i].Size = size * ChipSize;
					SizeAll += ChipSize;
					
					if( SizeAll > 2.3f ) break;
					
				}
				
			}
			
			
			
			
		}
		
		
		/**
		 * One simulation step. It resolves a pending break, then moves every live element and
		 * chip, and it must clear TouchTrigger last.
		 */
		void Update(){

			boolean Break = false;
			
			BrokenTimer++;
			
			// Every 180 steps (6 s at 30 steps per second), BrokenRate gives the percentage chance
			// of an automatic break.
			if( BrokenTimer >= 180 ){
				
				if( Random() % 100 < BrokenRate )
					Break = true;
				
				BrokenTimer = 0;
				
			}
			
			if( TouchTrigger || Break )
			{
				float hs = -1;
				int hit = -1;
				int JudgeX,JudgeY;
				
				
				// Touch y is measured from the top of the screen, so it is flipped into the
				// bottom-origin GL space.
				if( TouchTrigger ){
					JudgeX = TouchEventX;
					JudgeY = ScreenHeight - TouchEventY;					
				}
				else{
					// Automatic breaks aim at a central square of side 2h. On 720×1280, h is 240
					// and x falls in 120–600.
					int h = Math.min(ScreenWidth,ScreenHeight) / 3;
					
					JudgeX = Random( ScreenWidth  / 2 - h, ScreenWidth  / 2 + h );
					JudgeY = Random( ScreenHeight / 2 - h, ScreenHeight / 2 + h );
				}
				
				// Hit testing covers the live main elements and then the chips. A hit needs the
				// distance to be below the full scaled Size, which is twice the drawn half-extent,
				// and the largest such radius wins; on ties the first one found is kept.
				for(int i=0;i<Count;i++){
					
					if( element[i].Valid ){
					
						float s = Vector.GetDistance2D( JudgeX, JudgeY, element[i].X, element[i].Y );
						float h = element[i].Size * Scale * 1.0f;

						if( s < h && ( hs == -1 || h > hs ) ){
							hit = i;
							hs = h;
						}
					}
				}
				
				// chips are marked by an offset of 1000
				
				for(int i=0;i<ELEMENT_CHIP_MAX;i++){
					
					if( element_chip[i].Valid ){
					
						float s = Vector.GetDistance2D( JudgeX, JudgeY, element_chip[i].X, element_chip[i].Y );
						float h = element_chip[i].Size * Scale * 1.0f;
						
						if( s < h && ( hs == -1 || h > hs ) ){
							// Chip hits are offset by 1000 so that one int can tell them from main
							// indices, which stay below 200.
							hit = i + 1000;
							hs = h;
						}
					}
				}
				
				
				if( hit != -1 ){

					if( hit >= 1000 ){
						
						hit -= 1000;
						CreateChips( element_chip[ hit ].X, element_chip[ hit ].Y, element_chip[ hit ].Size );
						element_chip[ hit ].Valid = false;
					}
					else{
						// The main element stays Valid but is moved to y 0 with Size 0. It is
						// invisible, unhittable and too small to sparkle until it wraps off an
						// edge and Set re-randomises it.
						CreateChips( element[ hit ].X, element[ hit ].Y, element[ hit ].Size );
						element[ hit ].Y = 0;
						element[ hit ].Size = 0;
					}
				}
				
			}
			
			// Only the first Count main elements move, but every chip updates whatever Count is.
			for(int i=0;i<Count;i++)
				element[i].Update(true);
			
			for(int i=0;i<ELEMENT_CHIP_MAX;i++)
				element_chip[i].Update(false);
			
			// Cleared after use, so one press can break at most one element.
			TouchTrigger = false;
		}
		
		/**
		 * Selects one of three element textures. Changing it raises ChangeType, and the reload
		 * then happens in Draw, where a GL handle is available.
		 */
		int          Type = 0;
		/**
		 * Number of live main elements, kept in 1..200 by SetElementCount.
		 */
		int			 Count = 30;
		boolean 	 ChangeType = false; 
		
		/**
		 * Scale and Speed are ratios made from percentage settings, where 100 means 1.0.
		 */
		float		 Scale = 1.0f;
		float		 Speed = 1.0f;
		/**
		 * 0 moves elements up, 1 moves them down.
		 */
		int			 Dir;
		/**
		 * Percentage chance of an automatic break at each 180-step check.
		 */
		int			 BrokenRate;
		/**
		 * Per-step percentage chance that a large element emits glitter.
		 */
		int			 GlitterRate;
		boolean		 SprinkleGlitter;
		
		/**
		 * Reloads the texture on the GL thread when the type has changed. Type 1 draws additively
		 * and the others with normal alpha blending. All element and chip quads are queued first
		 * and then submitted by the single Vertex.Draw.
		 */
		void Draw(GL10 gl){
			
			if( ChangeType ){
				
				if( Type == 0 ) Vertex.LoadAlpha( gl, Resource, R.drawable.element_a );
				if( Type == 1 ) Vertex.LoadAlpha( gl, Resource, R.drawable.element_b );
				if( Type == 2 ) Vertex.LoadAlpha( gl, Resource, R.drawable.element_c );
				
				ChangeType = false;
			}
			
			
			if( Type != 1 )
				gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
			else
				gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
			
			for(int i=0;i<Count;i++)
				element[i].Draw( Vertex, Scale );
			
			for(int i=0;i<ELEMENT_CHIP_MAX;i++)
				element_chip[i].Draw( Vertex, Scale );
			
			Vertex.Draw(gl);
	
		}
		
	
	};
	private ElementMng elementMng = new ElementMng();
	
	
	
	
	
	
	
	/**
	 * Shine kinds. Each one has its own fixed-size pool in ShineMng.
	 */
	static final int SHINE_TYPE_SQUARE		= 0;
	static final int SHINE_TYPE_CIRCLE		= 1;
	static final int SHINE_TYPE_GOURAUD		= 2;
	
	static final int SHINE_SQUARE_MAX		= 500 ;
	static final int SHINE_CIRCLE_MAX		= 20;
	static final int SHINE_GOURAUD_MAX		= 10 ;
	
	/**
	 * One class serves all three shine kinds. Type selects the update and draw behaviour, and the
	 * fields are shared.
	 */
	class Shine{
		boolean Valid;
		
		/**
		 * Packed with red in the low byte and blue in bits 16–23, as UpdateColor unpacks it. Draw
		 * ORs alpha into the top byte.
		 */
		int Color;
		/**
		 * Colour that Color is being stepped toward by UpdateColor.
		 */
		int RequestColor;
		
		float X,Y;
		float VelocityX,VelocityY;
		float Depth;
		float Scale;
		float ScaleSpeed;
		float Alpha;
		float AlphaSpeed;
		float Size;
		
		int Type;
		int AlphaMax;
		int State;
		
		int Life;
		
		Vector vector = new Vector();
		
		/**
		 * Circle size bounds, also used in Draw to choose one of four frames.
		 */
		float CIRCLE_SIZE_MIN = 20.0f;
		float CIRCLE_SIZE_MAX = 100.0f;
		
		Shine(int type){
			Type = type;
		}
		
		/**
		 * Respawns the shine anywhere across the width within ±100 px of the vertical centre.
		 */
		public void Reset(){
			Set( Random( 0, ScreenWidth )
				,Random( ScreenHeight / 2 - 100,  ScreenHeight / 2 + 100 )
				,Type );
		}
		
		/**
		 * Random phase and drift make each shine out of step with the others. Life counts the
		 * alpha cycles left.
		 */
		public void Set(int x,int y,int type){
			
			Valid = true;
			
			X = x;
			Y = y;
			State = STATE_NORMAL;

			VelocityY = 0;
			VelocityX = 0;
			
			Type = type;
			
			switch(Type){
			case SHINE_TYPE_CIRCLE:
			
				Size = Random( CIRCLE_SIZE_MIN,CIRCLE_SIZE_MAX );
				Scale = 1;
				ScaleSpeed = 0;
				Color = 0xffffff;
				
				Life = Random( 5, 10 );
				
				// The bounds run high to low, but the float Random still returns a value between
				// them, here about 0.0083–0.033 per step.
				AlphaSpeed = Random( 0.033333335f, 0.008333334f );
				
				AlphaMax = 64;
				
				break;
			case SHINE_TYPE_SQUARE:
			case SHINE_TYPE_GOURAUD:
				
				Size = Random( 2.0f,5.0f );
				Scale = 0;
				Scale = 1;
				// Rate of the square's 0–1 scale pulse, which Update adjusts for FPS.
				ScaleSpeed = Random( 0.08f, 0.2f );
				
				AlphaSpeed = Random( 0.033333335f, 0.02f );
				
				Life = Random( 5, 10 );
				
				AlphaMax = 255;
				
				break;
			}
			
			// Random starting alpha, so newly spawned shines do not pulse in unison.
			Alpha = Random( 0.0f,1.0f );
			VelocityX = Random( -0.5f,0.5f );
			VelocityY = Random( -0.5f,0.5f );
			Depth = Random( 0.1f,1.0f);
			
			
		}

		/**
		 * Moves each channel of Color up to 4 toward RequestColor per step and snaps once within
		 * 4. For example, red going from 255 to 160 takes 24 steps: 23 steps of 4 reach 163, then
		 * it snaps.
		 */
		public void UpdateColor() {
			
			int rb = (RequestColor>>16)&0xff;
			int rg = (RequestColor>> 8)&0xff;
			int rr = (RequestColor>> 0)&0xff;
			
			int b = (Color>>16)&0xff;
			int g = (Color>> 8)&0xff;
			int r = (Color>> 0)&0xff;
			
			if( r > rr + 4 )r -= 4; else if( r < rr - 4 )r += 4; else r = rr;
			if( g > rg + 4 )g -= 4; else if( g < rg - 4 )g += 4; else g = rg;
			if( b > rb + 4 )b -= 4; else if( b < rb - 4 )b += 4; else b = rb;
			
			Color = (b<<16)|(g<<8)|r;
		}
		
		
		/**
		 * In NORMAL, alpha bounces between 0.3 and 1, and each trough costs one Life. At a peak
		 * there is a 10-in-101 chance to pick a palette colour and switch to EMIT. EMIT only waits
		 * until the colour arrives; the next NORMAL step then re-requests grey.
		 */
		void UpdateCircle(){
		
			switch( State ){
			case STATE_NORMAL:
				
				RequestColor = 0xa0a0a0;
				
				Alpha += AlphaSpeed;
				if( Alpha >= 1 ){
					Alpha = 1;
					AlphaSpeed *= -1;
					
					if( Random(0, 100) < 10 ){
						
						int Cl[] = {0xbf5fff,0xffffff,0xffff00,0x9fffff,0xbf7f3f};
						// Random(0,100) % 5 picks a palette index 0–4.
						int i = Random(0,100) % Cl.length;
						
						RequestColor = Cl[i];
						
						
						State = STATE_EMIT;
					}	
					else{
						AlphaMax = 64;
					}
				}
				if( Alpha <= 30/100.0f ){
					Life--;
					Alpha = 30/100.0f;
					AlphaSpeed *= -1;
				}
				
				break;
			case STATE_EMIT:
				
				if( Color == RequestColor ){
					State = STATE_NORMAL;
				}
				
				break;
			}
			
			
			
			UpdateColor();
			
		}
		/**
		 * Triangle wave of alpha between 0 and 1. Each return to 0 costs one Life, so a Gouraud
		 * made with Life 1 and alpha 0 flashes once and dies.
		 */
		void UpdateGouraud(){
			
			Alpha += AlphaSpeed;
			if( Alpha >= 1 ){
				Alpha = 1;
				AlphaSpeed *= -1;
			}
			if( Alpha <= 0 ){
				Life--;
				Alpha = 0;
				AlphaSpeed *= -1;
			}
		}
					
		void UpdateSquare(){

			UpdateGouraud();
		}
		
		
		/**
		 * Advances the kind-specific pulse, then applies the lifetime, the scale pulse, the drift
		 * and the screen bounds.
		 */
		public void Update(){
			
			if( !Valid ) return;
			
			
			
			
			if( Type == SHINE_TYPE_CIRCLE )
				UpdateCircle();
			else
			if( Type == SHINE_TYPE_GOURAUD )
				UpdateGouraud();
			else
				UpdateSquare();
			
			
			
			
			
			
			
			// Squares are a permanent population and respawn; circles and Gouraud shines free
			// their slot.
			if( Life <= 0 ){
				if( Type == SHINE_TYPE_SQUARE )
					Reset();
				else
					Valid = false;
			}
			
			// The scale step is multiplied by 30/FPS. With FPS at 60, the pulse runs at half of
			// ScaleSpeed per step, bouncing between 0 and 1.
			if( Type == SHINE_TYPE_SQUARE ){
				Scale += ScaleSpeed * (30.0f / FPS );
				if( ScaleSpeed > 0 ){
					if( Scale >= 1 ){
						Scale = 1;
						ScaleSpeed = -ScaleSpeed;
					}
				}
				else{
					if( Scale <= 0 ){
						Scale = 0;
						ScaleSpeed = -ScaleSpeed;
					}
				}
			}
			vector.Set( 0,1,0 );
			
			{ float vx = 0, vy = 0;
			
				X += 30.0f / FPS * vx; Y += 30.0f / FPS * vy;
			}

			{
				
				// Constant drift of up to 0.5 px per step on each axis, set in Set.
				X += VelocityX;
				Y += VelocityY;
			}
			

			
			
			// Leaving the screen ends the shine, using the same respawn-or-free rule as running
			// out of Life.
			if( Y < 0 || Y > ScreenHeight || X < 0 || X > ScreenWidth ){
				if( Type == SHINE_TYPE_SQUARE )
					Reset();
				else
					Valid = false;
			}

			
		}
		
		
		/**
		 * Queues one quad with half extents size/2. The colour is pushed six times per quad, the
		 * same count used for every coloured quad here, and tex_index picks a frame on a 4-by-2
		 * grid.
		 */
		void Draw(GLVertexBuffer Vertex,float size,int col,int tex_index){
			
			Vertex.SetVertexRect( X,Y, size / 2, size / 2 );
			
			for(int i=0;i<6;i++)
				Vertex.SetColor( col );
			
			Vertex.SetSTRect( tex_index, 4, 2);
			
		}
		
		void Draw(GLVertexBuffer Vertex,float scale){

			// On-screen size is the base Size times the manager scale times the shine's own pulse
			// Scale.
			float size = Size * scale * Scale;
			
			if( !Valid )
				return;
			
			switch( Type ){
			case SHINE_TYPE_CIRCLE:
				
				// T normalises the circle size to 0–1, and its quarter picks frame 4–7. For
				// example, Size 60 gives T 0.5 and frame 6.
				float T = (Size-CIRCLE_SIZE_MIN)/(CIRCLE_SIZE_MAX-CIRCLE_SIZE_MIN);
				int Tx;
				
				if( T < 0.25f )	Tx = 4; else
				if( T < 0.50f )	Tx = 5; else
				if( T < 0.75f )	Tx = 6; else
								Tx = 7;
				
									
				// Circle alpha is capped by AlphaMax (64), so circles reach at most about 25%
				// opacity.
				int al = (int)(AlphaMax * Alpha);
				
				Draw(Vertex ,size ,(al<<24)|Color ,Tx );
				break;
			case SHINE_TYPE_GOURAUD:

				// Gouraud shines peak at an alpha byte of 40.
				int alpha = (int)(40 * Alpha);
				
				Draw(Vertex ,size ,(alpha<<24)|Color ,7 );
				break;
			}
		}
	};
	
	/**
	 * Owns the three shine pools. Squares are reset with the screen, circles appear near the touch
	 * point, and Gouraud flashes copy a random live square.
	 */
	class ShineMng{
		
		
		/**
		 * Only the first Count of the 500 square slots are updated, drawn or chosen as flash
		 * sources.
		 */
		Shine[] Square = new Shine[SHINE_SQUARE_MAX];
		Shine[] Circle = new Shine[SHINE_CIRCLE_MAX];
		Shine[] Gouraud = new Shine[SHINE_GOURAUD_MAX];
		
		GLVertexBuffer Vertex = new GLVertexBuffer();
		GLVertexBuffer VertexTexColor = new GLVertexBuffer();
		
		void Init(GL10 gl,Resources resource){
			
			int q;
			
			for(q=0;q<SHINE_SQUARE_MAX;q++)	Square[q] = new Shine( SHINE_TYPE_SQUARE );
			for(q=0;q<SHINE_CIRCLE_MAX;q++)	Circle[q] = new Shine( SHINE_TYPE_CIRCLE );
			for(q=0;q<SHINE_GOURAUD_MAX;q++) Gouraud[q] = new Shine( SHINE_TYPE_GOURAUD );
			
			Status = 0;
			Timer = 0 ;
			Swell = 0;
			
			Vertex.CreateVertex( 4, SHINE_SQUARE_MAX * 2, false );
			Vertex.CreateST( false );
			
			Vertex.LoadAlpha( gl,resource,R.drawable.gouraud );
			
			VertexTexColor.CreateVertex( 4, SHINE_CIRCLE_MAX * 2 + SHINE_GOURAUD_MAX * 2, false );
			VertexTexColor.CreateST( false );
			VertexTexColor.CreateColor(false);
			
			VertexTexColor.Texture = Vertex.Texture;
		}
		
		/**
		 * Only squares are re-spread, for example after a resize. Circles and Gouraud shines keep
		 * running until they expire.
		 */
		public void Reset(){

			
			
			
			for(int q=0;q<SHINE_SQUARE_MAX;q++)
				Square[q].Reset();
			
		}
		
		float GetLength(float X,float Y){
			
			return (float)Math.sqrt( X*X + Y*Y );
		}
		
		/**
		 * Active square count. Update takes Random() % Count, so it must stay positive.
		 */
		int Count = 30;
		float Scale = 1.0f;
		
		int Speed = 10;
		
		boolean Valid = true;
			
		
		
		// Status
		
		int Status;
		float Swell;
		
		static final int STATUS_NORMAL		= 0;
		static final int STATUS_CIRCLE		= 1;
		
		

		
		/**
		 * Decremented every step. Traced from 0, NORMAL sets 150 and switches to CIRCLE. CIRCLE
		 * runs while Timer counts 149 down to 1, switches back at 0, and the next step restarts
		 * the cycle, so circles spawn during 150 of every 151 steps.
		 */
		int Timer;
		
		/**
		 * Uses the first free circle slot, jittered ±50 px. When all 20 are busy, the request is
		 * dropped.
		 */
		void CreateCircle(int x,int y){
			for(int i=0;i<SHINE_CIRCLE_MAX;i++)
				if( !Circle[i].Valid ){
					Circle[i].Set(  Random(-50,50)+x,  Random(-50,50)+y, SHINE_TYPE_CIRCLE );
					break;
				}
		}
		/**
		 * Starts a one-cycle coloured flash at a square's position with its drift, 30 px larger
		 * than the square. It does nothing if the square is not valid or all 10 slots are busy.
		 */
		void CreateGouraud(Shine Square){
			
			if( !Square.Valid ) return;
			
			for(int i=0;i<SHINE_GOURAUD_MAX;i++)
				if( !Gouraud[i].Valid ){
				
					Gouraud[i].Valid = true;

					Gouraud[i].X = Square.X;
					Gouraud[i].Y = Square.Y;
					Gouraud[i].VelocityX = Square.VelocityX;
					Gouraud[i].VelocityY = Square.VelocityY;	
					
					Gouraud[i].Life = 1;

					{
						int Cl[] = {0xbf5fff,0xffffff,0xffff00,0x9fffff,0xbf7f3f};
						int ci = Random(0,100) % Cl.length;
						Gouraud[i].Color = Cl[ci];
					}
					Gouraud[i].Depth = Square.Depth;
					Gouraud[i].Type = SHINE_TYPE_GOURAUD;
					Gouraud[i].Size  = Square.Size + 30;
					
					Gouraud[i].Scale = 1.0f;
					
					Gouraud[i].Alpha = 0;
					Gouraud[i].AlphaSpeed = Random( 0.033333335f, 0.02f );
						
					break;
				}
			
		}
		
		/**
		 * Updates every pool and rolls about a 10% chance per step for a new Gouraud flash. It
		 * then runs the circle-spawning timer, using the last touch position.
		 */
		void Update(){
			
			if( !Valid ) return ;
			
			for(int q=0;q<Count;q++)
				Square[q].Update();
			
			for(int q=0;q<SHINE_CIRCLE_MAX;q++)
				Circle[q].Update();
			
			for(int q=0;q<SHINE_GOURAUD_MAX;q++)
				Gouraud[q].Update();
			
			
			
			if( Random(0, 100 ) < 10 ){
				int index = Random() % Count;
				CreateGouraud( Square[index] );
			}
			
			
			
			switch( Status ){
				case STATUS_NORMAL:
					if( Timer <= 0 ){
						Timer = 150;
						Status = STATUS_CIRCLE;
					}

					break;
				case STATUS_CIRCLE:
					
					// Circles appear around the last touch, flipped to GL space. Before any touch,
					// TouchEventX and TouchEventY are 0, so they cluster at the top-left corner.
					if( Random(0, 100 ) < 10 )
						CreateCircle( TouchEventX,ScreenHeight - TouchEventY );

					if( Timer <= 0 ){
						Status = STATUS_NORMAL;
					}
				
					break;
			
			}
			
			Timer--;

		}
		

		/**
		 * All shines blend additively. Squares go into Vertex; circles and Gouraud shines go into
		 * the coloured buffer, which is drawn second.
		 */
		void Draw(GL10 gl){

			if( !Valid ) return ;
			

				gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
				
				for(int q=0;q<Count;q++)
					Square[q].Draw( Vertex, Scale );
				for(int q=0;q<SHINE_CIRCLE_MAX;q++){
					Circle[q].Draw( VertexTexColor, Scale );
				}
				for(int q=0;q<SHINE_GOURAUD_MAX;q++){
					Gouraud[q].Draw( VertexTexColor, Scale );
				}

				Vertex.Draw(gl);
				VertexTexColor.Draw(gl);

				
			
		}
		
		
	};	
	
	
	
	
	
	 
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Number of columns in the gradient strip. Each column adds two vertices, which fills the
	 * 20-vertex BgGradation.
	 */
	static final int BG_JOINT_COUNT			= 10;
	
	/**
	 * Pool of 500 short white sparks. Slots 0–9 are kept for type 0 (large) sparks and the rest
	 * for types 1 and 2. A spark that finds its range full is dropped.
	 */
	class GlitterMng{
		
		static final int GLITTER_MAX = 500;
				
		class Glitter{
			boolean Valid = false;			
			float X,Y;
			float VelocityY;
			float Size;
			float Scale;
			float ScaleSpeed;
			boolean	Expand;
			int Type;
			
			/**
			 * Type 2 (sprinkle) starts at half scale and grows slowly at 0.05 per step. Other
			 * types start at 0 and grow at 0.2. Type 0 is three times the size.
			 */
			public void Set(float x,float y,float velY,float scale,int type){
				
				Valid = true;
				
				X = x;
				Y = y;
				VelocityY = velY;
				Type = type;
				
				Scale = 0;
				// type 2 is the sprinkled glitter
				if( Type == 2 ) {
					Scale = 0.5f;
					ScaleSpeed = 0.05f;
				}
				else
					ScaleSpeed = 0.2f;
				
				if( Type == 0 )
					Size = 3.0f * scale;
				else
					Size = 1.0f * scale;
				
				Expand = true;
			}
			
			/**
			 * Scale grows to 1, then shrinks, and the spark ends at 0. Type 1 lasts about 5 steps
			 * up and 5 down; type 2 about 10 up and 20 down.
			 */
			public void Update(){

				if( !Valid ) return;
				
				Y += VelocityY;
				
				if( Expand ){
					Scale += ScaleSpeed;
					if( Scale >= 1.0f ){
						Scale  = 1;
						Expand = false;
					}
				}
				else{
					Scale -= ScaleSpeed;
					if( Scale <= 0.0f ){
						Valid = false;
					}
				}
				
			}
			
			public void Draw(GLVertexBuffer vertex){
				
				if( !Valid ) return;
				
				// White, fading with Scale up to an alpha of 128. GL_MODULATE in InitGL multiplies
				// this colour into the texture.
				int alpha = (int)(128 * Scale);
				int color = alpha<<24|0xffffff;

				vertex.SetColor( color );
				vertex.SetColor( color );
				vertex.SetColor( color );
				vertex.SetColor( color );
				vertex.SetColor( color );
				vertex.SetColor( color );
				
				// Half-width in pixels. For example, a type 1 spark from a size-120 element has
				// Size 2 and peaks at w = 40.
				float w = 20 * Size * Scale;
				vertex.SetVertexRect( X, Y, w, w );
				
			}
			
		}
		
		Glitter[] glitter = new Glitter[ GLITTER_MAX ];
		
		GLVertexBuffer Vertex = new GLVertexBuffer();
		
		/**
		 * Must run with a GL context. The texture coordinates are written once here for all 500
		 * quads, frame 0 for the first 10 and frame 1 for the rest, and are not rewritten per
		 * frame.
		 */
		void Init(GL10 gl,Resources resource){
			
			Vertex.CreateVertex( 4, GLITTER_MAX * 2, false );
			Vertex.CreateST(true);
			
			Vertex.CreateColor( false );
			
			Vertex.LoadAlpha(gl,Resource,R.drawable.glitter);

			

			int i;
			
			for(i=0;i<GLITTER_MAX;i++)
				glitter[i] = new Glitter();
			
			for(i=0;i<GLITTER_MAX;i++)
				Vertex.SetSTRect( (i<10)?0:1, 2, 1 );

			
		}
		
		/**
		 * Fills the first free slot in the type's range.
		 */
		void Set(float X,float Y,float VelY,float Scale,int Type){
			
			int s,e;
			
			// type 0 uses the first 10 slots, the others the rest
			if( Type == 0 )
			{
				s = 0;
				e = 10;
			}
			else 
			{
				s = 10;
				e = GLITTER_MAX;
			}
			
			for(int i=s;i<e;i++){

				if( !glitter[i].Valid ){				
					glitter[i].Set( X, Y, VelY, Scale, Type );
					break;
				}				
			}
		}
		void Update(){

			for(int i=0;i<GLITTER_MAX;i++)
				glitter[i].Update();
		}
		/**
		 * Additive blending, so overlapping sparks brighten.
		 */
		void Draw(GL10 gl){
			

				gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
				
				
				for(int i=0;i<GLITTER_MAX;i++)
					glitter[i].Draw(Vertex);
				
				Vertex.Draw(gl);
				
			
			
		}
		
	};
	
	
	private GlitterMng glitterMng = new GlitterMng();
	
	private ShineMng shineMng = new ShineMng();
	

	
	/**
	 * Frame counter overlay. It counts frames over each 1000 ms window and draws the count as two
	 * digits, so 100 or more shows only the last two.
	 */
	static class Profiler{
		
		GLVertexBuffer Number[] = new GLVertexBuffer[2];
		
		int fps = 0;
		int frame = 0;
		long time = SystemClock.uptimeMillis();
		
		
		
		void Init(GL10 gl,Resources resource){
			for(int i=0;i<2;i++){
				Number[i] = new GLVertexBuffer();
				Number[i].Load(gl,resource,R.drawable.number);
				Number[i].CreateST(false);
			}
		}
		void Draw(GL10 gl){
			int i;
			
			frame++;
			if( SystemClock.uptimeMillis() - time >= 1000 ){
				fps = frame;
				frame = 0;
				time = SystemClock.uptimeMillis();
			}
			
			gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );

			for(i=0;i<2;i++){
				int f;
				
				if( i == 0 ) f = (fps / 10) % 10 ; else
							 f = fps % 10;
				
				// Each digit occupies 0.09375 of the number texture's width. Digit f starts at
				// f·tx.
				float tx = 0.09375f,x=tx*f;				
				float[] st = new float[]{
						 x,    1,
						 x+tx, 1,
						 x,    0,
						 x+tx, 0
				};
				
				Number[i].SetST( st );
				Number[i].Draw(gl, 10+i*10, 0, 10, 20 );

			}
			
		}
	}	
	private Profiler profiler = new Profiler();
	
	
	
	

	
	/**
	 * InitFlag makes the GL setup in onSurfaceChanged run only once per renderer.
	 */
	private 	boolean 		FreeVersion = false,InitFlag = false;
	private 	long 			LastTime = 0;
	private 	long 			RestTime = 0;
	private 	GLVertexBuffer 	BgGradation = new GLVertexBuffer();
	private 	GLVertexBuffer 	BackGround = new GLVertexBuffer();
	private 	Resources		Resource;
	public 		int[][]			PointTable;

	/**
	 * Zero until the first onSurfaceChanged. The setters that depend on size check for zero.
	 */
	private 	int     		ScreenWidth,ScreenHeight;
	private 	int 			TouchEventX;
	private 	int 			TouchEventY;
	private 	boolean 		Touch;
	private 	float           ScreenRate;
	
	/**
	 * Only stores the resources. Everything that needs GL is created later, in onSurfaceChanged.
	 */
	MyRenderer(Resources res,SharedPreferences pref){
		
		// Point Table
		{
			PointTable = new int[][]
					{ { -35, -23 },{ -9, -36 },{ 24, -26 },{ 34, 22 },{ 25, 31 },{ 5, 34 },{ -2, 8 },{ 22, 11 },{ -8, -20 },{ -16, -5 },{ -37, -19 },{ -13, -35 },{ 26, -26 },{ 38, 19 },{ 26, 32 },{ 11, 33 },{ -4, 7 },{ 26, 9 },{ -12, -17 },{ -21, 7 },{ -33, -13 },{ -12, -33 },{ 22, -29 },{ 41, 17 },{ 27, 27 },{ 12, 36 },{ -3, 9 },{ 13, 9 },{ 16, -7 },{ -13, -18 },{ -33, -10 },{ -14, -34 },{ 19, -31 },{ 43, 12 },{ 33, 20 },{ 17, 33 },{ 2, 27 },{ -4, 7 },{ 22, 8 },{ 16, -12 },{ -31, -5 },{ -16, -31 },{ 16, -31 },{ 43, 7 },{ 21, 32 },{ 2, 28 },{ -5, 8 },{ 20, 16 },{ 13, -10 },{ -16, -15 },{ -29, -3 },{ -14, -27 },{ 13, -32 },{ 24, -28 },{ 45, 2 },{ 27, 27 },{ 1, 27 },{ -7, 5 },{ 25, 1 },{ 9, -9 },{ -27, 1 },{ -19, -17 },{ 11, -34 },{ 42, 1 },{ 25, 29 },{ 4, 25 },{ -4, 8 },{ 4, -13 },{ 31, 11 },{ 20, -2 },{ -24, 3 },{ -19, -22 },{ 7, -35 },{ 43, -5 },{ 30, 7 },{ 31, 27 },{ 10, 24 },{ -7, 5 },{ 4, -13 },{ 15, -22 },{ -23, 5 },{ -14, -18 },{ 3, -32 },{ 42, -2 },{ 29, 23 },{ 26, 5 },{ 6, 23 },{ -8, 5 },{ 1, -17 },{ 15, -15 },{ -20, 7 },{ -15, -20 },{ -2, -33 },{ 34, -14 },{ 21, -4 },{ 37, -4 },{ 29, 19 },{ 7, 21 },{ -4, -16 },{ -9, 5 },{ -15, 12 },{ -14, -5 },{ -10, -25 },{ 2, -36 },{ 12, -34 },{ 32, -21 },{ 28, 15 },{ 5, 18 },{ 20, -6 },{ 38, -8 },{ -14, 13 },{ -14, 3 },{ -10, -17 },{ -1, -31 },{ 13, -32 },{ 30, -27 },{ 21, -18 },{ 12, -7 },{ 27, 14 },{ 34, -13 },{ -15, 0 },{ -12, -18 },{ -5, -28 },{ 6, -34 },{ 22, -31 },{ 30, -16 },{ 24, 11 },{ 14, 20 },{ 0, 15 },{ 8, -13 },{ -15, 0 },{ 4, -22 },{ -9, -27 },{ 13, -37 },{ 26, -22 },{ 20, 6 },{ 3, 7 },{ 18, 20 },{ -2, 22 },{ 10, -8 },{ -19, 0 },{ -14, -18 },{ -9, -30 },{ 12, -38 },{ 23, -25 },{ 26, -9 },{ 20, 19 },{ 2, 27 },{ 0, 9 },{ 13, -9 },{ -18, -1 },{ -13, -17 },{ 5, -41 },{ 19, -31 },{ 22, -7 },{ 19, 16 },{ 3, 28 },{ 10, -3 },{ -8, 1 },{ 2, -21 },{ -20, -4 },{ -12, -31 },{ 3, -45 },{ 14, -33 },{ 23, -11 },{ 15, 18 },{ 6, 29 },{ 7, -11 },{ -3, -25 },{ -8, -3 },{ -22, -5 },{ -12, -36 },{ 0, -49 },{ 12, -35 },{ 21, -11 },{ 17, 16 },{ 7, 30 },{ -6, 20 },{ 3, -12 },{ -11, -4 },{ -21, -6 },{ -14, -41 },{ 0, -48 },{ 12, -37 },{ 21, -12 },{ -1, -17 },{ 14, 16 },{ 6, 36 },{ -3, 24 },{ 5, 2 },{ -16, -42 },{ -4, -47 },{ 6, -42 },{ 15, -21 },{ -3, -25 },{ -22, -10 },{ 12, 24 },{ 6, 33 },{ 4, 2 },{ 0, -12 },{ -25, -13 },{ -18, -43 },{ -4, -49 },{ 6, -43 },{ 16, -28 },{ -8, -28 },{ 20, -10 },{ 12, 29 },{ 5, 36 },{ -10, 13 },{ -23, -16 },{ -16, -45 },{ 1, -48 },{ 13, -36 },{ 18, -17 },{ 11, 31 },{ 3, 34 },{ 4, 10 },{ -8, -14 },{ -14, 4 },{ -25, -20 },{ -15, -42 },{ 0, -48 },{ 16, -33 },{ 21, -14 },{ -3, 9 },{ -2, 36 },{ 8, 34 },{ 16, 2 },{ -7, -15 },{ -14, -48 },{ 4, -48 },{ 20, -29 },{ -27, -25 },{ -1, -26 },{ -5, 9 },{ 9, 31 },{ -3, 35 },{ 22, -1 },{ 10, -12 },{ -27, -26 },{ -11, -40 },{ 8, -48 },{ 24, -22 },{ 10, -17 },{ -12, 5 },{ -9, 34 },{ 2, 32 },{ 19, 1 },{ 2, 15 },{ -24, -28 },{ -15, -42 },{ 6, -49 },{ 27, -22 },{ 6, -22 },{ -9, 1 },{ 14, 8 },{ -14, 33 },{ -3, 32 },{ 27, -8 },{ -16, -44 },{ -21, -27 },{ -23, 8 },{ -17, 30 },{ -5, 33 },{ 15, 10 },{ 30, -15 },{ 13, -48 },{ 7, -23 },{ -2, 10 },{ -13, -46 },{ 12, -46 },{ 29, -20 },{ 29, 1 },{ 10, 19 },{ -10, 30 },{ -25, 5 },{ 5, -20 },{ -16, -5 },{ -1, 12 },{ 6, -23 },{ -18, -8 },{ 1, 7 },{ -12, 17 },{ 28, -8 },{ 21, -46 },{ -12, -45 },{ -26, 20 },{ 8, 23 },{ 29, 2 },{ -8, -47 },{ 8, -21 },{ -24, -5 },{ 25, -8 },{ 25, -43 },{ 33, -9 },{ 0, 22 },{ -21, 18 },{ -1, 10 },{ -5, -13 },{ -2, -49 },{ 27, -44 },{ 8, -24 },{ -21, -12 },{ -28, 14 },{ -4, 22 },{ 11, 12 },{ 28, 5 },{ 33, -7 },{ -5, -15 },{ 1, -49 },{ -22, -22 },{ 4, -23 },{ 32, -41 },{ 35, -1 },{ 25, 9 },{ 1, 21 },{ -6, 9 },{ -24, 10 },{ -35, 15 },{ 3, -49 },{ -24, -18 },{ 4, -19 },{ 26, -40 },{ 26, 6 },{ 14, 14 },{ -4, 23 },{ -6, 10 },{ -34, 9 },{ 24, -9 },{ 7, -50 },{ -24, -17 },{ 3, -18 },{ 33, -35 },{ 28, -9 },{ -7, 9 },{ -28, 10 },{ -6, 22 },{ 19, 13 },{ -18, -1 },{ 12, -49 },{ 37, -35 },{ 20, 17 },{ -2, 21 },{ -28, 9 },{ -22, -19 },{ 5, -19 },{ -9, 4 },{ 27, -6 },{ 6, -36 },{ 13, -46 },{ -2, -18 },{ 30, -31 },{ 23, -4 },{ -7, 7 },{ 13, 17 },{ -21, -22 },{ -31, 2 },{ 14, -15 },{ -10, 21 },{ 18, -47 },{ -18, -26 },{ -1, -20 },{ 39, -31 },{ 29, 0 },{ 18, 18 },{ 15, -15 },{ -7, 3 },{ -25, -3 },{ -14, 15 },{ -19, -24 },{ 14, -44 },{ 35, -29 },{ 31, -3 },{ 16, 18 },{ 18, -16 },{ 3, -4 },{ 1, -15 },{ -20, -6 },{ -13, 15 },{ 17, -44 },{ -16, -26 },{ -31, -3 },{ -10, 12 },{ 5, 19 },{ 28, 2 },{ 40, -25 },{ 18, -16 },{ -2, -11 },{ -1, 1 },{ 22, -42 },{ -17, -28 },{ 41, -22 },{ 19, 14 },{ 10, 20 },{ -9, 9 },{ -22, -3 },{ 0, -14 },{ 22, -14 },{ -2, 1 },{ 22, -41 },{ -3, -17 },{ -8, -27 },{ -25, -8 },{ 2, 20 },{ 14, 20 },{ 40, -17 },{ 18, -14 },{ 31, -2 },{ 24, -23 },{ -12, -28 },{ 18, -35 },{ 35, -21 },{ 33, -4 },{ 13, 19 },{ 2, 23 },{ 14, -7 },{ -1, -10 },{ -15, -3 },{ -20, -16 },{ -11, -32 },{ 21, -34 },{ 34, -12 },{ 26, 2 },{ 15, -7 },{ -6, -14 },{ -20, -14 },{ -2, 22 },{ 10, 22 },{ -11, 0 },{ -10, -31 },{ -10, -22 },{ 19, -31 },{ 29, -7 },{ 23, 7 },{ 11, 24 },{ 1, 22 },{ -8, 7 },{ 5, -4 },{ 11, -22 },{ -8, -31 },{ 19, -27 },{ 29, -2 },{ 18, 10 },{ 8, -18 },{ 0, 0 },{ -11, 3 },{ -7, 19 },{ 4, 23 },{ 22, -16 },{ -7, -33 },{ 12, -29 },{ 23, 4 },{ -15, -7 },{ 7, 18 },{ -3, 24 },{ -2, 6 },{ 6, -18 },{ -6, -20 },{ 25, -12 },{ -8, -32 },{ 2, -34 },{ -1, -18 },{ 11, -19 },{ -16, -7 },{ 26, -12 },{ 4, -4 },{ 15, 8 },{ 6, 18 },{ -9, 15 },{ -7, -32 },{ 0, -35 },{ 18, -21 },{ 23, 6 },{ 11, 15 },{ 5, 26 },{ -6, -3 },{ -18, -9 },{ 5, -10 },{ -13, 17 },{ -18, -4 },{ -9, -30 },{ 1, -41 },{ 21, -15 },{ 11, -11 },{ -6, -11 },{ 18, 8 },{ 3, 29 },{ -7, 18 },{ 8, 2 },{ -17, -9 },{ -11, -33 },{ -1, -40 },{ 13, -27 },{ 22, -9 },{ 22, 7 },{ 5, 21 },{ -5, 32 },{ -15, 18 },{ 5, -6 },{ -17, -32 },{ 0, -33 },{ 3, -8 },{ -14, 2 },{ -18, 26 },{ -9, 32 },{ 2, 26 },{ 16, 10 },{ 18, -5 },{ 18, -30 },{ -16, -32 },{ -5, -32 },{ -1, -6 },{ -23, 7 },{ -2, 27 },{ -6, 36 },{ -18, 27 },{ 19, 13 },{ 18, -19 },{ 6, -46 },{ 1, -47 },{ -6, -32 },{ -18, -29 },{ -27, 9 },{ -4, 1 },{ -3, 29 },{ -6, 38 },{ 19, 7 },{ 18, -18 },{ 11, -27 },{ -22, -25 },{ -8, -28 },{ -6, 3 },{ -23, 15 },{ -2, 30 },{ 18, 9 },{ 13, -7 },{ 14, -25 },{ 1, -49 },{ -16, 31 },{ -21, -24 },{ -11, -30 },{ -3, -50 },{ 11, -39 },{ 14, -4 },{ -12, 9 },{ -23, 17 },{ -5, 36 },{ 21, 10 },{ 18, -17 },{ -5, -49 },{ -16, -24 },{ -13, 12 },{ 8, 0 },{ -24, 20 },{ -1, 37 },{ 20, 8 },{ 19, -29 },{ -26, -17 },{ 24, -6 },{ -10, -46 },{ -16, -20 },{ -15, 12 },{ 7, 3 },{ 18, -32 },{ 23, 6 },{ 1, 34 },{ -24, 25 },{ -24, -16 },{ 7, 26 },{ -13, -46 },{ -21, -23 },{ -12, 14 },{ 5, 1 },{ 12, -33 },{ 25, -6 },{ 2, 35 },{ -22, 28 },{ 6, 28 },{ -25, -14 },{ -24, -13 },{ -20, -39 },{ -6, -35 },{ 5, 7 },{ -11, 19 },{ -20, 30 },{ 4, 38 },{ 5, 30 },{ 27, -1 },{ 13, -32 },{ -22, -13 },{ -16, -36 },{ 13, -29 },{ 5, 4 },{ -10, 20 },{ 9, 34 },{ 29, -8 },{ 14, -9 },{ -17, 30 },{ -3, -38 },{ -19, -32 },{ 5, -25 },{ 4, 4 },{ -13, 25 },{ 10, 32 },{ 22, 9 },{ 31, -10 },{ 13, -12 },{ 7, -39 },{ -28, -13 },{ -30, -33 },{ 7, -39 },{ 27, -21 },{ 1, 9 },{ -11, 31 },{ 14, 35 },{ 32, -6 },{ -24, -6 },{ 0, -23 },{ -5, -34 },{ -24, -27 },{ -7, -32 },{ -2, 5 },{ -5, 31 },{ 12, 33 },{ 30, -8 },{ 3, -35 },{ -26, -10 },{ 28, 30 },{ 20, 4 },{ -33, -25 },{ -9, -33 },{ 20, -25 },{ 4, 5 },{ -7, 25 },{ 19, 31 },{ 29, 22 },{ 30, -7 },{ -7, -18 },{ -21, -10 } };
		}
		
		Resource = res;
		
	};
	
	
	
	/**
	 * Only a real change raises the flag, so repeated calls with the same type do not reload the
	 * texture.
	 */
	void SetElementType(int Type){
		if( elementMng.Type != Type ){
			elementMng.Type = Type;
			elementMng.ChangeType = true;
		}
	}
	void SetElementCount(int Count){
		// Clamped to 1..200, so per-element loops never go out of bounds.
		elementMng.Count = Limit(Count,1,elementMng.GetElementMax());
	}
	
	/**
	 * Percentage to ratio; 100 gives 1.0.
	 */
	void SetElementScale(int Scale){
		elementMng.Scale = Scale / 100.0f;
	}
	void SetElementSpeed(int Speed){
		elementMng.Speed = Speed / 100.0f;
	}
	
	void SetGradation0(int color){
		GradationColor[0] = 0xff000000|color;
	}

	void SetGradation1(int color){
		GradationColor[1] = 0xff000000|color;
	}
	

	void SetElementDir(int dir){
		elementMng.Dir = dir;
	}
	
	private String BGImage;
	private boolean BgChange;
	
	/**
	 * Only records the path. The texture loads in the next onDrawFrame on the GL thread.
	 */
	void SetBGImage(String image){
		BGImage = image;
		BgChange = true;
	}

	void SetElementBrokenRate(int BrokenRate){
		elementMng.BrokenRate = BrokenRate;
	}

	void SetElementGlitterRate(int GlitterRate){
		elementMng.GlitterRate = GlitterRate;
	}

	void SetSprinkleGlitter(boolean SprinkleGlitter){
		elementMng.SprinkleGlitter = SprinkleGlitter;
	}
	
	
	
	void SetFirstRun(long firstRun){
	}
	
	void SetFreeVersion(){
		FreeVersion = true;
	}
	boolean IsFreeVersion(){
		return FreeVersion;
	}
	
	private int BgMode;
	private boolean ChangeBgMode = false;
	private int BgWidth,BgHeight;
	
	/**
	 * The size refit runs at the start of the next Update.
	 */
	void SetBgMode( int m ){
		BgMode = m;
		ChangeBgMode=true;
	}
	
	/**
	 * When false, ShineMng skips both update and draw.
	 */
	void SetGlareCircle(boolean valid){
		shineMng.Valid = valid;
	}
	
	void SetOrientation(float x,float y,float z){
	}
	
	private int		BgOrientation = 0;

	/**
	 * Frees only the background image resources.
	 */
	public void release(){
		
		BackGround.Release();
		
	}
	
	/**
	 * Coordinates are kept in screen space, with y down. Consumers flip y against ScreenHeight.
	 */
	void TouchEvent( int action,int x,int y ){
		
		TouchEventX = x;
		TouchEventY = y;
		
		// A press triggers a break only if the previous press has been released, so holding down
		// does not repeat.
		if( action == MotionEvent.ACTION_DOWN ){
			// A break fires only on the first press after a release.
			if( !Touch ) TouchTrigger = true;
			Touch = true;
		};
		if( action == MotionEvent.ACTION_UP )
			Touch = false;

	}
	
	/**
	 * Nominal frame rate, used only to scale the square pulse by 30/FPS.
	 */
	int FPS = 60;
	
	/**
	 * One fixed 1/30 s simulation step. onDrawFrame may call it up to 10 times per frame.
	 */
	public void Update(){
		
		if( ChangeBgMode ){
			SetBgWidth();
			ChangeBgMode = false;
		}
		
		
		// At 30 steps per second the phase grows 0.3 rad/s, so one full wave of the gradient takes
		// about 21 s.
		GradationTimer += 0.01f;
		elementMng.Update();
		shineMng.Update();
		glitterMng.Update();
	}
	
	private float GradationTimer = 0;
	
	private int GradationColor[] = new int[2];
	
	private boolean TouchTrigger;
	
	/**
	 * Draws the background layer with normal alpha blending. In image modes without a loaded
	 * texture it skips drawing and raises BgChange, so the load is retried every frame.
	 */
	void DrawBackGround(GL10 gl){
		
		if( BgMode == MyWallpaperService.BG_MODE_IMAGE || BgMode == MyWallpaperService.BG_MODE_IMAGE_SCROLL )
			if( BackGround.Texture == 0 ){
				BgChange = true;
				return;
			}

		
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
		
		
		switch( BgMode ){
		case MyWallpaperService.BG_MODE_GRADATION:
			int Color0 = 0xff000000|GradationColor[0];
			int Color1 = 0xff000000|GradationColor[1];
			
			// Each column adds a top vertex on a sine wave in Color0 and a bottom vertex at y 0 in
			// Color1. On a 960 px screen the top edge swings between 384 and 768, with each column
			// 0.2 rad out of phase.
			for(int i=0;i<BG_JOINT_COUNT;i++){
				float T = i / (float)(BG_JOINT_COUNT-1);
				int x = (int)(ScreenWidth * T );
				 float y = ScreenHeight * 0.6f - ScreenHeight * 0.2f * (float)Math.sin(GradationTimer + i * 0.2f );
				BgGradation.SetVertex(x,y,0);
				BgGradation.SetColor( Color0 );
				BgGradation.SetVertex(x,0,0);
				BgGradation.SetColor( Color1 );
			}
			BgGradation.Draw(gl);
			
			break;
		case MyWallpaperService.BG_MODE_IMAGE:
			
			// The texture coordinates are rotated to match the EXIF orientation read when the
			// image loaded.
			BackGround.SetST( Exif.GetOrientationST( BgOrientation ) );
			BackGround.Draw( gl, ( ScreenWidth  - BgWidth  ) / 2 ,  (ScreenHeight - BgHeight  ) / 2, BgWidth, BgHeight );
			
			break;
		case MyWallpaperService.BG_MODE_IMAGE_SCROLL:

			BackGround.SetST( Exif.GetOrientationST( BgOrientation ) );
			// The scroll image is about twice the screen width and is shifted by the launcher
			// offset. On a 720 px screen, offset 0 shows the left half (x 0) and offset 1 the
			// right half (x -720).
			BackGround.Draw( gl, ( ScreenWidth * 2 - BgWidth  ) / 2 - (int)(ScreenWidth * LastOffsetX) ,  (ScreenHeight - BgHeight  ) / 2, BgWidth, BgHeight );

			break;
		
		}
		
		
	}
	
	/**
	 * Clears to the first gradient colour, then draws background, shines, elements and glitter;
	 * later layers land on top.
	 */
	public void Draw(GL10 gl){
	
		{
			int c = GradationColor[0];
			float r = (c>> 0)&0xff,
				  g = (c>> 8)&0xff,
				  b = (c>>16)&0xff;
			gl.glClearColor(r/255.0f,g/255.0f,b/255.0f, 0 );
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
		
		// Draw order sets the stacking, since depth testing is disabled in InitGL.
		DrawBackGround(gl);
		
		shineMng.Draw(gl);
		elementMng.Draw(gl);
		glitterMng.Draw(gl);
	}
	
	/**
	 * Packs the current date as year·1000 + month·100 + day, where Calendar.MONTH counts from 0.
	 */
	int GetTime(){
		
		Calendar cal = Calendar.getInstance();
		
		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH );
		int day = cal.get( Calendar.DATE );

		return year*1000 + month*100 + day;
	}

	private boolean LastOffsetValid;
	private float LastOffsetX;
	
	/**
	 * Offsets are ignored until the surface size is known. Only the x offset is used, by the
	 * scrolling background.
	 */
	@Override
	public void SetOffsetsChanged( float xOffset, float yOffset, int xPixels, int yPixels ) {
		
		if( ScreenWidth != 0 ){
			if( !LastOffsetValid ) LastOffsetValid = true;
			LastOffsetX = xOffset;
		}
	}
	/**
	 * Loads the image at BGImage into BackGround and reads its EXIF orientation. It then refits
	 * the drawn size. Texture is zeroed first, so a failed load leaves 0 and DrawBackGround asks
	 * for another try.
	 */
	void LoadBackGround(GL10 gl){

		BgOrientation = 0;
		
		if( BgMode == MyWallpaperService.BG_MODE_IMAGE || BgMode == MyWallpaperService.BG_MODE_IMAGE_SCROLL ){
			gl.glClearColor(0,0,0, 0f );
			if( BGImage != null && BGImage.length() != 0 ){
				BackGround.Texture = 0;
				if( BackGround.Load(gl,BGImage) ){
					BgOrientation = Exif.GetOrientation( BGImage );
					BackGround.CreateST(false);
				}
			}
		}

		SetBgWidth();
	}
	
	/**
	 * Loads a pending background, then runs the fixed-step loop and draws.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		if( BgChange ){
			LoadBackGround(gl);
			BgChange=false;
		}
		
		long currTime = SystemClock.uptimeMillis();
		
		{
			// RestTime accumulates elapsed milliseconds. For example, 50 ms gives one step and
			// leaves about 16.7 ms for the next frame.
			RestTime += currTime - LastTime;
			int i = (int)( RestTime / (1000.0f/30) );
			
			int org_i = i;
			
			if( i > 10 ) i = 10;
			
			for(int q=0;q<i;q++)
				Update();
			
			Draw(gl);
			
			RestTime -= (1000.0f/30) * org_i;
		}
		
		
		LastTime = currTime;
	}
	
	/**
	 * BG_MODE_IMAGE scales the image to cover the screen and crops the overflow. BG_MODE_IMAGE_SCROLL
	 * covers twice the screen width so it can pan.
	 */
	void SetBgWidth(){
		
		
		// These screen-sized defaults remain whenever the checks below return early.
		BgWidth  = ScreenWidth;
		BgHeight = ScreenHeight;
		
		int TexWidth = BackGround.TexWidth,
			TexHeight = BackGround.TexHeight;
		
		// EXIF orientations 6 and 8 are 90° rotations, so width and height are swapped before
		// fitting.
		if( BgOrientation == 6 || BgOrientation == 8 ){
			TexWidth  = BackGround.TexHeight;
			TexHeight = BackGround.TexWidth;
		}

		if( BgMode == MyWallpaperService.BG_MODE_IMAGE ){
			
			if( ScreenWidth == 0 || ScreenHeight == 0 ) return;
			
			
			if( TexWidth == 0 || TexHeight == 0 ) return;
			
			
			float m;
		
			// Scales so the image covers the screen. For example, 720×1280 with a 1000×1000 image
			// gives m = 1.28 and 1280×1280, cropped at the sides.
			if( (float)ScreenHeight / ScreenWidth < (float)TexHeight / TexWidth ){
				m  = (float)ScreenWidth  / TexWidth; 				
			}
			else
				m = (float)ScreenHeight / TexHeight;
			
			BgWidth  = (int)(TexWidth  * m);
			BgHeight = (int)(TexHeight * m);

		}
		
		if( BgMode == MyWallpaperService.BG_MODE_IMAGE_SCROLL ){
			
			if( ScreenWidth == 0 || ScreenHeight == 0 ) return;
			
			
			if( TexWidth == 0 || TexHeight == 0 ) return;
			
			
			float m;
		
			// The same cover fit against twice the screen width. With a 1000×1000 image on
			// 720×1280, m = 1.44 and the result is 1440×1440.
			if( (float)ScreenHeight / (ScreenWidth*2) < (float)TexHeight / TexWidth ){
				m  = (float)(ScreenWidth*2)  / TexWidth; 				
			}
			else
				m = (float)ScreenHeight / TexHeight;
			
			BgWidth  = (int)(TexWidth  * m);
			BgHeight = (int)(TexHeight * m);

		}
		
		
		
	}
	

	/**
	 * Fixed GL state for 2D sprites: blending on and depth test off, so draw order decides
	 * stacking. GL_MODULATE lets per-vertex colours tint and fade textures.
	 */
	void InitGL(GL10 gl){
    	gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDisable( GL10.GL_DEPTH_TEST );
		gl.glDisable( GL10.GL_ALPHA_TEST );

		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glClearColor(0,0,0,0);
		gl.glClearDepthf(1.0f);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// Set the face rotation
		gl.glFrontFace(GL10.GL_CCW);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
		
		gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
	}

	/**
	 * Left empty; the setup is done in onSurfaceChanged, guarded by InitFlag.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * Records the size, runs the one-time GL and pool setup, and resets the frame timing. It sets
	 * a pixel ortho projection with the origin at the bottom left, then refits the background.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		boolean resize = false;
		
		// A zero size is ignored, so ScreenWidth and ScreenHeight stay at their last real values.
		if( width == 0 && height == 0 )
			return;
		
		if( width != ScreenWidth || height != ScreenHeight )
			resize = true;
		
		ScreenWidth  = width;
		ScreenHeight = height;
		
		// screen area relative to 640x960, capped at 1
		ScreenRate = ScreenWidth * ScreenHeight / 614400.0f;
		if( ScreenRate > 1.0f )
			ScreenRate = 1.0f;
		
		if( !InitFlag ){
			InitFlag = true;
			
			InitGL(gl);
			
			profiler.Init(gl,Resource);
			elementMng.Init(gl,Resource);
			shineMng.Init(gl,Resource);
			glitterMng.Init(gl,Resource);
			
			// 20 vertices, two for each of the BG_JOINT_COUNT columns.
			BgGradation.CreateVertex( 5, 20, false );
			BgGradation.CreateColor( false );
		}
		
		// Restarting the clock prevents a burst of catch-up steps after the surface comes back.
		RestTime = 0;
		LastTime = SystemClock.uptimeMillis();
		LastOffsetValid = false;
		
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluOrtho2D(gl, 0, width, 0, height);
		
		SetBgWidth();
		
		// Elements and squares are re-scattered only when the size actually changed, so an
		// unchanged surface keeps the animation going.
		if( resize ){
			elementMng.Reset();
			shineMng.Reset();
		}
	}
	
	/**
	 * Inclusive on both ends. For example, Random(0,100) yields 0–100, so "< 10" is a 10-in-101
	 * chance.
	 */
	static int Random(int start,int end){
		int q = end - start + 1;
		return start + Random() % q;
	}
	
	/**
	 * Uniform in [start, end). When start > end, the result still lies between the two bounds.
	 */
	static float Random(float start,float end){
		return (float)(Math.random() * ( end - start )) + start;
	}
	
	/**
	 * Returns 0–65534, since Math.random() is below 1 and the cast truncates.
	 */
	static int Random(){
		return (int)(Math.random() * 0xffff );
	}
	
	/**
	 * Clamps L to [s, e].
	 */
	static int Limit(int L,int s,int e){
		
		if( L < s ) return s;
		if( L > e ) return e;
		return L;
	}

}
