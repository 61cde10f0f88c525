/*
 * Draws one circular loop track and follows ByteBuffers it reads each frame for its state, play
 * position, mute flag and samples. create sets the slice geometry and the angle per sample and per
 * 128-sample block. onSizeChanged sizes the circle and builds trackBitmap and overlayBitmap with
 * their canvases, the radii and the glow bitmap; waveform drawing uses values from both methods.
 * For track one, onDraw paints a ring of bar slices with a play highlight, a mute icon and a
 * handle. For the other tracks it polls the state, adds newly played waveform blocks to
 * trackBitmap while the state is 2, and stacks the overlay, track and glow bitmaps; while the
 * activity is playing each draw calls invalidate, so redraws continue.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class LoopView extends View {

	public LoopView(Context c) {
		super(c);
		initialize(c);
	}

	public LoopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	/*
	 * Public attributes
	 */
	public Bitmap trackBitmap, overlayBitmap;
	/**
	 * Holds the shaded layer drawn last over the circle. onSizeChanged fills it through
	 * buildGlowBitmap for track one and buildKnobBitmap for the other tracks.
	 */
	public Bitmap glowBitmap;
    public ByteBuffer stateBuffer;  // State of this track
	public ByteBuffer sampleBuffer;  // Buffer of sound samples held in this track
	public long sessionHandle;
	public ByteBuffer levelBuffer;
	public ByteBuffer gainBuffer;  // Gain applied to the drawn waveform
	public Bitmap unmutedIcon, mutedIcon;
	
	public int playbackOffset = 0; // In Samples (not bytes or bars, or pixels)

	private float viewWidth, viewHeight, halfWidth, halfHeight;
	private float handleWidth = 1.0f;
	
	float diameter;
	private float fullCircle = 360f;
	private GestureDetector gestureDetector;
	
	private int barLength;
	/**
	 * Replaced by create. A groupSize of 0 makes drawTrackRing draw equal segments instead of
	 * grouped slices.
	 */
	private int groupSize = 16;
	public boolean hasBars = false;
	private int sliceLength;
	
	private int pan, reverbPercent;
	
	private int totalSamples;
	
	public int barCount = 0;
	public int segmentCount = 0;
	
	/**
	 * Set to segmentCount * groupSize in create; drawTrackRing draws this many slices when it uses
	 * grouped slices.
	 */
	private int sliceCount = 16;
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();	
	private Paint accentPaint = new Paint();
	private Paint clearPaint = new Paint();
	private Paint wavePaint = new Paint();
	private JNIBridge bridge;
	
	
	/**
	 * Indexed by state in initialize and refreshColor, so state must be between 0 and 4 whenever a
	 * color is taken.
	 */
	private int[] stateColors = {0xFF35B2E2, 0xFFFF5722, 0xFFCC0000, 0xFF35B2E2, 0xFF35B2E2};
	RectF outerRect = new RectF();
	private RectF insetRect = new RectF();
	private RectF innerRect = new RectF();
	/**
	 * On subtracks onDraw copies this from stateBuffer. A value of 2 makes it add waveform blocks,
	 * and a change to 3 calls activity.saveTempRecording.
	 */
	public int state = 0;

	/**
	 * rotation is the canvas turn set by rotateBlockCanvas; sliceAngle and arcSweep are the
	 * degrees per slice and per play highlight, set in create.
	 */
	private float rotation, sliceAngle, arcSweep;
	private float stepAngle;
	public float sampleCount = 0;
	private int newState = 0;

	/**
	 * primaryCanvas draws into trackBitmap and secondaryCanvas into overlayBitmap. Both are made
	 * in onSizeChanged, so any drawing before the first size change finds them null.
	 */
	private Canvas primaryCanvas;
	private Canvas secondaryCanvas;
	public boolean isTrackOne = false;
	private float inset, ringWidth;
	float innerRadius;
	public int[] locationBuffer = new int[2];
	
	private Path arcPath = new Path();
	private RectF handleRect = new RectF();
	
	/**
	 * While true, onDraw leaves out trackBitmap and overlayBitmap; startLoading sets it and
	 * finishLoading clears it.
	 */
	public boolean busy = false;
	
	/**
	 * changeState checks only whether this list is empty: state 0 when empty, 3 otherwise.
	 */
	public ArrayList<LoopSnapshot> entries = new ArrayList<>();
	MainActivity activity;
	public int index = 0;

	public int playPosition;
	/**
	 * Holds the slice last shaded by drawTrackRing, or -1 after it draws while stopped.
	 */
	private int highlightIndex = -1;
    
    private void initialize(Context context) {
    	// The cast means the view can only be created with a MainActivity context; any other
    	// context throws ClassCastException.
    	activity = (MainActivity) context;
    	gestureDetector = new GestureDetector(context, new LoopGestureListener(this));
    	
    	this.setKeepScreenOn(true);
    	fillPaint.setAntiAlias(true);
    	fillPaint.setStrokeWidth(1f);
    	
    	// With the attribute constructors the id comes from the layout attributes before this
    	// runs; with the single-argument constructor no id is set yet, so isTrackOne stays false.
    	if (this.getId() == R.id.track1) {
    		isTrackOne = true;
    	}
    	accentPaint.setColor(stateColors[state]);
    	accentPaint.setAntiAlias(true);
    	
    	// CLEAR mode makes drawRect erase pixels to transparent, which is how trackBitmap and
    	// overlayBitmap are wiped.
    	clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    	
    	strokePaint.setStrokeWidth(1f);
    	strokePaint.setColor(0xFF35B2E2);
    	
    	wavePaint.setColor(0xFFcc0000);
    }
    
    /**
     * Darkens the outer band of track one: the gradient is clear up to off and reaches 0x99-alpha
     * black near the rim. With diameter 400 and inset 60, off is 1 - 60/200 = 0.7, so shading
     * starts at radius 140, the edge of the black disc drawTrackRing draws.
     */
    private void buildGlowBitmap(){
    	glowBitmap = Bitmap.createBitmap((int)diameter, (int)diameter, Bitmap.Config.ARGB_8888);
    	Canvas glowCanvas = new Canvas(glowBitmap);
    	// Underglow
		int[] thisColor = { 0x00000000, 0x99000000 }; // Base colour

		// Set the background radial gradient properties
		float off = 1.0f - ((inset) / (glowBitmap.getHeight() / 2));
		float[] thisPosition = new float[] { off, 0.99f };
		RadialGradient thisLinear = new RadialGradient(
				glowBitmap.getWidth() / 2, glowBitmap.getHeight() / 2, glowBitmap.getWidth() / 2, thisColor,
				thisPosition, Shader.TileMode.CLAMP);

		// fillPaint is shared with onDraw, so the shader is set only for this circle and removed
		// right after; left in place it would paint every later fill with the gradient.
		fillPaint.setShader(thisLinear);
		glowCanvas.drawCircle(diameter/2f, diameter/2f, diameter/2f, fillPaint);
		fillPaint.setShader(null);

    }
    
    /**
     * Alternates dark and clear rings whose stops come from the radii set in onSizeChanged, so
     * those must be computed first. With diameter 400, innerRadius 160, midRadius 85 and ringWidth
     * 10 give stops 0.2, 0.575 and 0.95.
     */
    private void buildKnobBitmap(){
    	glowBitmap = Bitmap.createBitmap((int)diameter, (int)diameter, Bitmap.Config.ARGB_8888);
    	Canvas glowCanvas = new Canvas(glowBitmap);
    	// Underglow
		int[] thisColor = { 0x99000000, 0x00000000, 0x99000000, 0x00000000 }; // Base colour

		// Set the background radial gradient properties
		float off = 1.0f - ((innerRadius) / (glowBitmap.getHeight() / 2));
		float off2 = 1.0f - ((midRadius) / (glowBitmap.getHeight() / 2));
		float off3 = 1.0f - ((ringWidth) / (glowBitmap.getHeight() / 2));
		float[] thisPosition = new float[] { off, off2, off3, 0.99999f };
		RadialGradient thisLinear = new RadialGradient(
				glowBitmap.getWidth() / 2, glowBitmap.getHeight() / 2, glowBitmap.getWidth() / 2, thisColor,
				thisPosition, Shader.TileMode.CLAMP);

		fillPaint.setShader(thisLinear);
		glowCanvas.drawCircle(diameter/2f, diameter/2f, diameter/2f, fillPaint);
		fillPaint.setShader(null);
		
		// The clip keeps the two faint white circles inside the knob. Centered at 1.4 and -0.4
		// diameters with radius 0.8, they light the strip right of 0.6 diameters and left of 0.4,
		// leaving the middle untouched.
		Path path = new Path();
		path.addOval(new RectF(0, 0, diameter, diameter), Path.Direction.CW);
		glowCanvas.clipPath(path);
		
		// This leaves fillPaint's color changed; onDraw and drawTrackRing set a color before each
		// fill.
		fillPaint.setColor(0x09FFFFFF);
		glowCanvas.drawCircle(diameter * 1.4f, diameter/2f, diameter * 0.8f, fillPaint);
		glowCanvas.drawCircle(diameter - (diameter * 1.4f), diameter/2f, diameter * 0.8f, fillPaint);
		
    }
    /**
     * Erases trackBitmap and turns primaryCanvas so later waveform lines drawn at block angles
     * come out shifted back by playbackOffset. setMatrix(null) drops the earlier turn so turns do
     * not add up, and anything already on trackBitmap is lost. The pivot uses the width twice,
     * which holds because the bitmap is square.
     */
    private void rotateBlockCanvas() {
    	// playbackOffset / 128 is integer division, so the rotation snaps to whole 128-sample blocks:
    	// with playbackOffset 300 it is -2 * blockSweep, not -2.34 * blockSweep.
    	rotation = -playbackOffset / 128 * blockSweep;
		primaryCanvas.setMatrix(null);
		primaryCanvas.drawRect(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight(), clearPaint);
		primaryCanvas.rotate(rotation, trackBitmap.getWidth()/2f, trackBitmap.getWidth()/2f);
		
    }
    
    /**
     * Uses trackBitmap's size, which matches overlayBitmap since both are made together in
     * onSizeChanged.
     */
    private void clearSecondaryCanvas() {
    	secondaryCanvas.setMatrix(null);
    	secondaryCanvas.drawRect(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight(), clearPaint);
    }
    
    /**
     * blockSweep and blockSweepRad are the angle of one 128-sample block; startOffset is 90° in
     * radians. The radii below are set in onSizeChanged.
     */
    private float blockSweep;
    private float blockSweepRad, startOffset;
	private float baseRadius;
	private float centerOffset;
	private float bandWidth;
	private float amplitudeScale;
	private float midRadius;

	/**
	 * Draws the loop into overlayBitmap as a trace around the circle whose radius is baseRadius
	 * plus each block's sample scaled by amplitudeScale and gain. It draws over what is already
	 * there; startLoading and clearSampleBuffer erase the bitmap first. Reading starts at the
	 * block holding playbackOffset, so that block lands at 12 o'clock.
	 */
	public void drawSecondaryWaveform(){
    			
		playbackOffset = bridge.offsetBuffer.getInt(0); // In Samples (not bytes or bars, or pixels)
		float gain = gainBuffer.getFloat(0);
		// Gives the byte offset of the block that holds playbackOffset, at 4 bytes per float. The next
		// line rounds it down to a multiple of 4 so getFloat reads a whole float: with playbackOffset
		// 300, 1200 / 128 = 9, which becomes 8, so block 2 is read.
		int bytePos = playbackOffset * 4 / 128;
		int blockPos = bytePos / 4 * 4;
		// Each pass draws from block i to block i+1, so sampleBuffer must hold one float beyond the
		// last block that is drawn.
		for(int i = 0; i < sampleCount/128f; i++){
		
			// With diameter 400, baseRadius is 115 and amplitudeScale 75, so at gain 1 a sample of
			// 0 sits at radius 115, and samples of 1 and -1 reach 190 and 40, the inner edge of
			// the accent ring and the edge of the center disc.
			float ampLeft = baseRadius + (sampleBuffer.getFloat(blockPos + i*4) * amplitudeScale) * gain;
			// sampleBuffer holds one float per 128 samples, so block i lives at byte i*4.
			float ampRight = baseRadius + (sampleBuffer.getFloat(blockPos + (i+1) * 4) * amplitudeScale) * gain;
			
			secondaryCanvas.drawLine(
					centerOffset + (float)Math.cos(i * blockSweepRad - startOffset) * ampLeft,
					centerOffset + (float)Math.sin(i * blockSweepRad - startOffset) * ampLeft,
					centerOffset + (float)Math.cos((i+1) * blockSweepRad - startOffset) * ampRight,
					centerOffset + (float)Math.sin((i+1) * blockSweepRad - startOffset) * ampRight,
					strokePaint);
			
		}
	}
    
    @Override
	protected void onDetachedFromWindow() {
		/*
		 * Recycle bitmaps
		 */
		if(trackBitmap != null){
			trackBitmap.recycle();
			trackBitmap = null;
		}

		if(overlayBitmap != null){
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		if(glowBitmap != null){
			glowBitmap.recycle();
			glowBitmap = null;
		}
		if(unmutedIcon != null){
			unmutedIcon.recycle();
			unmutedIcon = null;
		}
		super.onDetachedFromWindow();
	}
    
    @Override
	protected void onDraw(Canvas canvas) {    	
    	// Nothing is drawn until stateBuffer is assigned.
    	if(stateBuffer != null){
	        if (isTrackOne){ // Main Track
	        	drawTrackRing(canvas);
	        	
	        }
	        else{ // Drawing a subtrack                           
		        // The state is polled from the buffer each frame; on a change refreshColor updates
		        // the accent color and the activity's selection.
		        newState = stateBuffer.getInt(0);
		        if (state != newState){
		        	state = newState;
		        	// Check if we have just finished
		        	if (state == 3){
		        		activity.saveTempRecording(this);
		        		lastPosition = 0;
		        	}
		        	refreshColor();
		        }
		        
		        playPosition = positionBuffer.getInt(0);
		        // Adds only the blocks passed since the last frame. With lastPosition 1000 and
		        // playPosition 1300, blocks 7 to 10 give lines from 7 to 8, 8 to 9 and 9 to 10,
		        // and the next frame starts at block 10.
		        if(state == 2){
		        	int lastBlock = lastPosition / 128;
		        	int newBlock = playPosition / 128;
		        	drawWaveformRange(lastBlock, newBlock);
		        	lastPosition = playPosition;
		        }
		        // Layers from back to front: accent disc, dark disc smaller by ringWidth so the
		        // accent shows as a rim, play wedge, bitmaps, center disc, glow, then the mute
		        // veil or an accent center.
		        canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), diameter / 2f, accentPaint);
		        fillPaint.setColor(0xFF2A2A2A);
		        canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), diameter / 2f - ringWidth, fillPaint);
		        
		        if(activity.playing){
					// The 5° wedge uses the dark color over the full radius, so it cuts a notch in
					// the accent rim. With stepAngle 0.00375, playPosition 48000 and
					// playbackOffset 0 it sits at 180° from the top, at 6 o'clock.
					canvas.drawArc(outerRect, -90f + ((playPosition - playbackOffset) * stepAngle), 5f, true, fillPaint);
				}

		        if (!busy){
			        canvas.drawBitmap(overlayBitmap, outerRect.left, outerRect.top, strokePaint);
			        canvas.drawBitmap(trackBitmap, outerRect.left, outerRect.top, strokePaint);
		        }		        

		        // Radius diameter/2 - innerRadius, 40 for diameter 400, hides the part of the
		        // waveform nearest the center.
		        canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), diameter / 2f - innerRadius, fillPaint);		        
		        
		        canvas.drawBitmap(glowBitmap, outerRect.left, outerRect.top, strokePaint);
		              
		        // Muted subtracks get a 0xAA black veil over the whole knob with the activity's
		        // muted icon; otherwise the center disc is redrawn in the accent color.
		        if(isMuted()){
		        	fillPaint.setColor(0xAA000000);
		        	canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), diameter / 2f, fillPaint);
		        	fillPaint.setColor(0xFF000000);
		        	canvas.drawBitmap(activity.volumeMutedIcon, outerRect.centerX() - (activity.volumeMutedIcon.getWidth()/2f), outerRect.centerY() - (activity.volumeMutedIcon.getWidth()/2f), strokePaint);
		        }
		        else{
		        	canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), diameter / 2f - innerRadius, accentPaint);

		        }

		        
		        
		        // Invalidating from onDraw keeps frames coming while the activity plays, so the
		        // wedge and waveform follow the buffers.
		        if(activity.playing){
		        	invalidate();
		        }
	        }
        }
	}
	
    /**
     * Play position up to which onDraw has added waveform blocks to trackBitmap.
     */
    public int lastPosition;    
    
    /**
     * Draws nothing when start is not below end. Lines use wavePaint, with no gain, on the turned
     * primaryCanvas; reading block i+1 means sampleBuffer must hold the float for block end.
     */
    private void drawWaveformRange(int start, int end){
    	int i;
    	for(i = start; i < end; i++){
			// Only blocks between the last drawn position and the play position are added to
			// trackBitmap, so a recording builds up block by block without redrawing the earlier blocks.
			float ampLeft = baseRadius + sampleBuffer.getFloat(i*4) * amplitudeScale;
			float ampRight = baseRadius + sampleBuffer.getFloat((i+1) * 4) * amplitudeScale;
	    	primaryCanvas.drawLine(
					centerOffset + (float)Math.cos(i * blockSweepRad - startOffset) * ampLeft,
					centerOffset + (float)Math.sin(i * blockSweepRad - startOffset) * ampLeft,
					centerOffset + (float)Math.cos((i+1) * blockSweepRad - startOffset) * ampRight,
					centerOffset + (float)Math.sin((i+1) * blockSweepRad - startOffset) * ampRight,
					wavePaint);
			
		}
    }

	/**
	 * Draws track one as a ring of bar slices with a play highlight, a face with a mute icon, a
	 * handle and a divider line. The slices are wedges from the center; the black disc drawn after
	 * them leaves only an outer band of width inset showing.
	 */
	protected void drawTrackRing(Canvas canvas){
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xFF33B5E5);
		int symmetry = 0;
		// Equal segments alternate alpha with no gap: segmentCount 32 gives 11.25° each.
		if(segmentCount >= 32 || groupSize == 0){
			float divvy = 360f / segmentCount;
			for(int i = 0; i < segmentCount; i++){
				if(i % 2 == 0)
					fillPaint.setAlpha(180);
				else
					fillPaint.setAlpha(255);
				canvas.drawArc(outerRect, -90f + (i * divvy), (divvy), true, fillPaint);
			}
		}
		else{
			// Slices are drawn 1° short of sliceAngle to leave gaps, and the alpha flips at each
			// group start. With segmentCount 4 and groupSize 4 there are 16 slices of 22.5° drawn
			// 21.5° wide; slices 0 to 3 are opaque and 4 to 7 at alpha 180.
			for(int i = 0; i < sliceCount; i++){
				if(i % groupSize == 0){
					symmetry++;
					if(symmetry%2 == 0)
						fillPaint.setAlpha(180);
					else
						fillPaint.setAlpha(255);
				}
				canvas.drawArc(outerRect, -90f + (i * sliceAngle), (sliceAngle - 1.0f), true, fillPaint);
			}
		}
		if(activity.playing){
			fillPaint.setColor(0x55000000);
			playPosition = positionBuffer.getInt(0);
			// With bars the whole current slice is shaded, narrowed to 1° by arcSweep when
			// segmentCount is 32. Without bars a 5° wedge follows the sample position.
			if(sliceLength > 0){
				// This is integer division, so the highlight moves one slice at a time. With
				// sliceLength 1024 and playPosition 2500, slice 2 is shaded.
				int highlight = playPosition / sliceLength;
				canvas.drawArc(outerRect, -90f + (highlight * sliceAngle), arcSweep, true, fillPaint);
				highlightIndex = highlight;

			}
			else{
				canvas.drawArc(outerRect, -90f + ((playPosition - playbackOffset) * stepAngle), 5f, true, fillPaint);
			}

		}

		fillPaint.setColor(0xFF000000);
		
		canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), diameter / 2f - inset, fillPaint);
      
		// Muted faces are dark gray inside a 1-pixel black border. The icon's right edge mirrors
		// the handle's left edge about the center: with diameter 400, length is 50 and
		// handleRect.left is 35 right of center, so the 65-wide icon spans 100 to 35 left of
		// center.
		if(isMuted()){
			fillPaint.setColor(0xFF262626);
			canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), (diameter / 2f - inset) - 1f, fillPaint);
	      	fillPaint.setColor(0xFF35B2E2);
			canvas.drawBitmap(mutedIcon, outerRect.centerX() - (handleRect.left - outerRect.centerX()) - mutedIcon.getWidth(), outerRect.centerY() - (mutedIcon.getHeight()/2f) + 0.5f, strokePaint);
      	
		}
        else{
        	fillPaint.setColor(0xFF35B2E2);
		    canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), (diameter / 2f - inset) - 1f, fillPaint);
		    // The color set last in each branch is used for the handle and divider: blue on the
		    // muted face, translucent gray on the unmuted one.
		    fillPaint.setColor(0x55000000);
    		canvas.drawBitmap(unmutedIcon, outerRect.centerX() - (handleRect.left - outerRect.centerX()) - unmutedIcon.getWidth(), outerRect.centerY() - (unmutedIcon.getHeight()/2f) + 0.5f, strokePaint);
        	fillPaint.setColor(0x66262626);

        }
		// The square handleRect is drawn while playing and the triangle arcPath otherwise.
		if(activity.playing)
			canvas.drawRect(handleRect, fillPaint);
		else{
			canvas.drawPath(arcPath, fillPaint);
			highlightIndex = -1;
		}
		
		canvas.drawLine(outerRect.centerX(), outerRect.top + inset, outerRect.centerX(), outerRect.bottom-inset, fillPaint);

		canvas.drawBitmap(glowBitmap, outerRect.left, outerRect.top, strokePaint);
		
		if(activity.playing)
			invalidate();
	}
	
	/**
	 * busy hides the track bitmaps in onDraw until finishLoading. With instantLoad false this only
	 * clears the overlay.
	 */
	public void startLoading(boolean instantLoad){
		busy = true;
		clearSecondaryCanvas();
		if (instantLoad){
			new LoopBackgroundTask(this).execute();
		}
	}
	/**
	 * rotateBlockCanvas wipes trackBitmap and applies the current offset before busy is dropped.
	 * postInvalidate may be called off the UI thread.
	 */
	public void finishLoading(){

		rotateBlockCanvas();

		busy = false;
		postInvalidate();
	}
	
	/**
	 * Sizes the knob to the shorter side and centers it on the longer one: a 600 by 400 view gives
	 * diameter 400 and outerRect (100, 0, 500, 400). It then rebuilds bitmaps, canvases, radii,
	 * glow and, for track one, handle shapes and icons, and tells the activity the track is ready.
	 */
	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {

		viewWidth = xNew;
		viewHeight = yNew;
		halfWidth = viewWidth / 2f;
		halfHeight = viewHeight / 2f;
		

		if(xNew >= yNew){
			diameter = yNew;
			outerRect.set((viewWidth - diameter) / 2f, 0, ((viewWidth - diameter) / 2f) + diameter, diameter);
		}
		else{
			diameter = xNew;
			outerRect.set(0, (viewHeight - diameter) / 2f,  diameter, ((viewHeight - diameter) / 2f) + diameter);
		}
		
		inset = diameter * 0.15f;
		insetRect.set(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset, outerRect.bottom - inset);
		innerRect.set(insetRect.left + 10f, insetRect.top + 10f, insetRect.right - 20f, insetRect.bottom - 10f);
		innerRect.offset(-5f, 10f);
		
		// Recycle master track canvases and backgrounds
		if(trackBitmap != null){
			trackBitmap.recycle();

		}
		if(overlayBitmap != null){
			overlayBitmap.recycle();
		}
		
		if(unmutedIcon != null){
			unmutedIcon.recycle();
			unmutedIcon = null;
		}
		
    	trackBitmap = Bitmap.createBitmap((int)outerRect.width(), (int)outerRect.height(), Bitmap.Config.ARGB_8888);
    	overlayBitmap = Bitmap.createBitmap( trackBitmap.getWidth(), trackBitmap.getHeight(), Bitmap.Config.ARGB_8888);

    	primaryCanvas = new Canvas(trackBitmap);
    	secondaryCanvas = new Canvas(overlayBitmap);

    	// Uses blockSweep from create; before create it is 0 and no turn is applied.
    	rotateBlockCanvas();
		// Every time the canvas is rebuilt we have to update the track circle
    	ringWidth = diameter * 0.025f;
    	// With diameter 400: ringWidth 10, innerRadius 160, bandWidth 150, amplitudeScale 75,
    	// midRadius 85, baseRadius 115, centerOffset 200.
    	innerRadius = diameter * 0.4f;
    	bandWidth = innerRadius - ringWidth;
    	amplitudeScale = bandWidth / 2f;
    	midRadius = amplitudeScale + ringWidth;
    	baseRadius = (trackBitmap.getWidth() / 2f) - midRadius;
    	centerOffset = trackBitmap.getWidth()/2f;

		// Comes after the radii because buildKnobBitmap reads innerRadius, midRadius and
		// ringWidth.
		if(isTrackOne)
			buildGlowBitmap();
		else
			buildKnobBitmap();

		if(isTrackOne){
			// arcPath is a right-pointing triangle with corners at 0°, 120° and 240° on a circle
			// of radius diameter/8, and handleRect a square of that side; both move right by 1.2
			// lengths.
			float length = diameter/8f;
			arcPath.reset();
			arcPath.moveTo(outerRect.centerX() + length, outerRect.centerY());
			arcPath.lineTo(outerRect.centerX() + ((float) Math.cos(Math.toRadians(120)) * length), outerRect.centerY() + ((float) Math.sin(Math.toRadians(120)) * length));
			arcPath.lineTo(outerRect.centerX() + ((float) Math.cos(Math.toRadians(240)) * length), outerRect.centerY() + ((float) Math.sin(Math.toRadians(240)) * length));
			arcPath.lineTo(outerRect.centerX() + length, outerRect.centerY());
			arcPath.offset(length * 1.2f, 0);
			
			handleRect.set(outerRect.centerX() - length/2f, outerRect.centerY() - length/2f, outerRect.centerX() + length/2f, outerRect.centerY() + length/2f);
			handleRect.offset(length * 1.2f, 0);
			
			// Icons are rescaled to 1.3 lengths on each resize; the previous unmutedIcon was
			// recycled above.
			unmutedIcon = Bitmap.createScaledBitmap(activity.masterVolumeOnIcon, (int)(1.3 * length), (int)(1.3 * length), false);
			mutedIcon = Bitmap.createScaledBitmap(activity.masterVolumeOffIcon, (int)(1.3 * length), (int)(1.3 * length), false);
			
			
		}

		invalidate();
		activity.onTrackReady();
	}
	
	/**
	 * state indexes stateColors, so a value outside 0 to 4 throws here.
	 */
	public void refreshColor(){
		accentPaint.setColor(stateColors[state]);
		activity.updateSelection(this);
	}

	/**
	 * Writes the mute flag that isMuted reads. Any value other than 1 counts as unmuted, so
	 * toggling it writes 1.
	 */
	public void toggleMute(){
		if(isMuted()){
			flagBuffer.putInt(0, 0);
    	}
		else{
    		flagBuffer.putInt(0, 1);
    	}
		invalidate();


	}
	
	/**
	 * Sets timing and slice geometry from the loop's sizes. With segmentCount 4, groupSize 4 and
	 * barLength 96000: sliceLength 24000, sliceCount 16, sliceAngle 22.5°. barCount is
	 * segmentCount with bars and 1 without.
	 */
	public void create(JNIBridge bridge, int segmentCount, int groupSize, int totalSamples, int playbackOffset, int index, long sessionHandle, int barLength){
		this.groupSize = groupSize;
		this.barLength = barLength;
		if(barLength > 0 && groupSize > 0)
			hasBars = true;
		// sliceLength stays 0 unless barLength and groupSize are positive. drawTrackRing then falls back to a
		// play head based on samples.
		if(hasBars)
			sliceLength = barLength / groupSize;

		this.sessionHandle = sessionHandle;
		this.bridge = bridge;
		this.index = index;
		this.playbackOffset = playbackOffset;
    	sliceCount = segmentCount * groupSize;
    	this.totalSamples = totalSamples;
    	sampleCount = totalSamples;
    	this.segmentCount = segmentCount;
    	barCount = segmentCount;
    	if(!hasBars)
    		barCount = 1;

    	sliceAngle = 360f / sliceCount;
    	if(segmentCount == 32)
    		arcSweep = 1f;
    	else
        	arcSweep = sliceAngle;

		// With sampleCount 96000, stepAngle is 0.00375° and blockSweep is 0.48° per 128-sample block.
		// totalSamples must be positive to give a finite angle.
		stepAngle = 360f / sampleCount;
		blockSweep = stepAngle * 128f;
		blockSweepRad = (float)Math.toRadians(blockSweep);
		// Angles are measured from 90° before the x axis, so block 0 and the play head start at 12
		// o'clock, matching the -90f used by drawArc.
		startOffset = (float)Math.toRadians(90);
		
    	invalidate();

	}
	
	public boolean isMuted(){
		// A flag of 1 means muted. toggleMute flips between 0 and 1.
		return (flagBuffer.getInt(0) == 1);
	}
	
	/**
	 * Writes zeros over levelBuffer through a float view, in chunks of bridge.bufferSize and then
	 * the remainder. clear() first resets position and limit so every whole float is covered;
	 * levelBuffer's own position stays 0 since writes go through the view.
	 */
	public void clearLevelBuffer(){
		float sample[] = new float[bridge.bufferSize];
		((Buffer) levelBuffer).clear();
		FloatBuffer fb = levelBuffer.asFloatBuffer();
		
		while (fb.remaining() >= sample.length) {
			fb.put(sample);
		}
		if (fb.remaining()!=0)
			fb.put(new float[fb.remaining()]);
		
		((Buffer) fb).position(0);

    	
	}
	
	/**
	 * Zeroes sampleBuffer the same way, then wipes trackBitmap and overlayBitmap so no drawn
	 * waveform is left from the old samples.
	 */
	public void clearSampleBuffer(){
		float sample[] = new float[bridge.bufferSize];
		((Buffer) sampleBuffer).clear();
		FloatBuffer fb = sampleBuffer.asFloatBuffer();
		
		while (fb.remaining() >= sample.length) {
			fb.put(sample);
		}
		if (fb.remaining()!=0)
			fb.put(new float[fb.remaining()]);
		
		((Buffer) fb).position(0);
		
		rotateBlockCanvas();
		clearSecondaryCanvas();

	}
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Only events inside the circle reach the gesture detector, but returning true claims
    	// every event, so the view keeps getting the rest of a gesture that leaves the circle.
    	if (outerRect.contains(event.getX(), event.getY()))
    		gestureDetector.onTouchEvent(event);

    	return true;
    }

	public ByteBuffer positionBuffer;
	public ByteBuffer flagBuffer;
	public ByteBuffer baseVolumeBuffer;
	public ByteBuffer volumeBuffer;
	/**
	 * Recomputes the loop length and angles, resizes the loop through the bridge and wipes
	 * trackBitmap. With bars, sampleCount is barLength * bars: 96000 * 2 = 192000. Without, it is
	 * totalSamples / bars in integer division, so bars must not be 0. State 3 reloads the
	 * waveform.
	 */
	public void setBars(int bars){
		barCount = bars;
		
	    	if(hasBars)
	    		sampleCount = barLength * barCount;
	    	else
	    		sampleCount = totalSamples / bars;
	    	
	    	stepAngle = 360f / sampleCount;
	    	blockSweep = stepAngle * 128f;
	    	blockSweepRad = (float)Math.toRadians(blockSweep);
	    		
	    	bridge.resizeLoop(this, (int)sampleCount);	    	

	    	rotateBlockCanvas();

		    
		    if(state == 3)
		    	startLoading(true);

		    invalidate();
		    
	}
	
	public int getPan(){
		return pan;
	}
	
	public int getReverbPercent(){
		return reverbPercent;
	}
	
	public void reloadTrack(){
		activity.startOverdub(this, false);
	}
	
	/**
	 * Sets only the field; on subtracks onDraw puts it back to stateBuffer's value and refreshes
	 * the color if they differ.
	 */
	public void setState(int state){
		this.state = state;
	}
	
	public void setPan(int value){
		pan = value;
		bridge.setLoopPan(this, pan);
	}
	
	public void setReverbPercent(int value){
		reverbPercent = value;
		bridge.setLoopReverb(this, reverbPercent);
	}
	
	/**
	 * Writing the new state to stateBuffer keeps onDraw from seeing a change, so saveTempRecording
	 * is not triggered; refreshColor is called here instead.
	 */
	public void changeState(){
    	if(entries.size() == 0)
    		state = 0;
    	else
    		state = 3;

    	stateBuffer.putInt(0, state);

    	bridge.cancelLoopRecording(this);
    	refreshColor();
    	activity.startOverdub(this, true);
    	invalidate();
    	
    	
	}

	
}
