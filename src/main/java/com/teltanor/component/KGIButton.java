/*
 * Draws a button that paints its own background instead of using a drawable, and can show an icon
 * scaled to a square at the left. onDraw picks one background mode in priority order: pressed
 * orange, flat colour, split four-colour gradient, then two-colour gradient. When the button is
 * disabled, each colour's alpha is halved. Colours and the icon come from styled XML attributes or
 * from setters, and each setter invalidates so the view repaints. onTouchEvent keeps a pressed
 * flag that onDraw checks first. The left padding getters grow by the icon size so the text is
 * laid out to the right of the icon.
 */
package com.teltanor.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

public class KGIButton extends Button {
    /**
     * Colours are ARGB ints in which 0 means unset. onDraw chooses its background mode by which of
     * them are non-zero.
     */
    private   int         borderColor=0xFF909090;
    private   int         backgroundColor=0,gradientStartColor=0xFFE3E3E3,gradientEndColor=0xFFCFCFCF,bgColor3=0,bgColor4=0;
    private   Drawable    icon;
    private   int      iconSize;
    /**
     * The icon is rendered into iconBitmap, scaled into scaledIconBitmap and cached. setIcon
     * recycles both, so the next draw rebuilds them.
     */
    Bitmap   iconBitmap,scaledIconBitmap;
    Canvas   iconCanvas;
    private   Paint     paint=new Paint();
    RectF      rect=new RectF();
    /**
     * Set on a down event and cleared on up or cancel, kept separately from the View's own pressed
     * state.
     */
    private boolean    pressed=false;

    private int dpToPx(int dp) {
        Context context=getContext();
        Resources res=context.getResources();
        DisplayMetrics metrics=res.getDisplayMetrics();

       // Converts dp to device pixels using the screen density. For example, 20dp at density 2.0
       // gives 40px, and the cast drops any fraction.
       return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,metrics);
    }

    private void init() {
        // Sets a 20dp default icon edge, 3dp padding on every side, and one anti-aliased paint
        // that every draw reuses.
        iconSize=dpToPx(20);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);

        int    paddingSize=this.dpToPx(3);
        setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
    }

    public KGIButton(Context context) {
        super(context);
        init();
    }

    public KGIButton(Context context,AttributeSet attrs) {
        super(context,attrs);

        init();

        // Each attribute replaces its field default only when present, so layouts without them
        // keep the grey gradient and border.
        TypedArray a=getContext().obtainStyledAttributes(attrs,AppResources.Styleable.KGIButton);

        if(a.hasValue(AppResources.Styleable.KGIButton_myIcon))
           icon=a.getDrawable(AppResources.Styleable.KGIButton_myIcon);

        if(a.hasValue(AppResources.Styleable.KGIButton_bgColor))
           backgroundColor=a.getColor(AppResources.Styleable.KGIButton_bgColor,0);
        if(a.hasValue(AppResources.Styleable.KGIButton_bgColor1))
           gradientStartColor=a.getColor(AppResources.Styleable.KGIButton_bgColor1,0);
        if(a.hasValue(AppResources.Styleable.KGIButton_bgColor2))
           gradientEndColor=a.getColor(AppResources.Styleable.KGIButton_bgColor2,0);
        if(a.hasValue(AppResources.Styleable.KGIButton_bgColor3))
           bgColor3=a.getColor(AppResources.Styleable.KGIButton_bgColor3,0);
        if(a.hasValue(AppResources.Styleable.KGIButton_bgColor4))
           bgColor4=a.getColor(AppResources.Styleable.KGIButton_bgColor4,0);
        if(a.hasValue(AppResources.Styleable.KGIButton_borderColor))
           borderColor=a.getColor(AppResources.Styleable.KGIButton_borderColor,0);
   }

   @Override
    public int getCompoundPaddingLeft() {
        if(icon!=null) {
           // Adding iconSize to the compound padding moves the start of the text right, leaving
           // room for the icon drawn in onDraw.
           return super.getCompoundPaddingLeft()+iconSize;
        }

        return super.getCompoundPaddingLeft();
    }

    @Override
    public int getPaddingLeft() {
        // onDraw places the icon at super.getPaddingLeft(), which skips this override, so the icon
        // sits in the original padding and the text starts after it.
        if(icon!=null)
           return super.getPaddingLeft()+iconSize;
        else
           return super.getPaddingLeft();
    }

    @Override
    public void setBackground(Drawable background) {
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor=color;
        // Zeroing the gradient colours means a later call with 0 leaves nothing to paint instead
        // of falling back to the old gradients.
        gradientStartColor=gradientEndColor=bgColor3=bgColor4=0;
        invalidate();
    }

    @Override
    public void setBackgroundResource(int resid) {
    }

    public void setBorderColor(int color) {
        borderColor=color;
        invalidate();
    }

    /**
     * A resid of 0 removes the icon. The cached bitmaps are recycled and dropped so onDraw
     * rebuilds them from the new drawable.
     */
    public void setIcon(int resid) {
        if(resid!=0) {
           Resources res=getContext().getResources();

           icon=res.getDrawable(resid);
        }
        else
           icon=null;

        if(iconBitmap!=null) {
           iconBitmap.recycle();
           iconBitmap=null;
        }

        if(scaledIconBitmap!=null) {
           scaledIconBitmap.recycle();
           scaledIconBitmap=null;
        }

        iconCanvas=null;

        invalidate();
    }

    public void setIconSize(int iconSize) {
        // The size is in pixels, not dp. It sets both the square icon edge and the extra left
        // padding.
        this.iconSize=iconSize;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int    width=getWidth(),height=getHeight();
        // The background is inset 2dp from every edge and rounded with a 4dp corner radius.
        int    verticalOffset=this.dpToPx(2),radius=this.dpToPx(4);
        // the four-colour gradient clips its own border, and nothing is drawn without colours
        boolean    drawBorder=true;

        // An enabled, pressed button overrides every colour setting and draws a solid orange
        // rounded rectangle.
        if (isEnabled() && pressed) {
            rect.set(verticalOffset,verticalOffset,width-verticalOffset,height-verticalOffset);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(0xFFFFA200);
            canvas.drawRoundRect(rect,radius,radius,paint);
        }
        else if (backgroundColor != 0) {
           rect.set(verticalOffset,verticalOffset,width-verticalOffset,height-verticalOffset);

            int    actualColor=backgroundColor;

            // Disabled drawing keeps the RGB part and forces the alpha to 0x80. For example,
            // 0xFF3366CC becomes 0x803366CC.
            if(!isEnabled())
                actualColor=(actualColor&0x00FFFFFF)|0x80000000;

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(actualColor);

            canvas.drawRoundRect(rect,radius,radius,paint);
        }
        else if (gradientStartColor != 0 && gradientEndColor != 0 && bgColor3 != 0 && bgColor4 != 0) {
            // An offscreen layer lets the later DST_IN pass mask only this layer before restore
            // composites it onto the canvas.
            canvas.saveLayer(0,0,width,height,null,Canvas.ALL_SAVE_FLAG);

            int         actualStartColor=gradientStartColor,actualEndColor=gradientEndColor,actualColor3=bgColor3,actualColor4=bgColor4;

            if(!isEnabled()) {
                actualStartColor=(actualStartColor&0x00FFFFFF)|0x80000000;
                actualEndColor=(actualEndColor&0x00FFFFFF)|0x80000000;
                actualColor3=(actualColor3&0x00FFFFFF)|0x80000000;
                actualColor4=(actualColor4&0x00FFFFFF)|0x80000000;
            }

            // The top half shades from the start colour to the end colour over rows 0 to height/2.
            // The bottom half shades from colour 3 to colour 4 over the rest. Both halves are
            // drawn as square-cornered rectangles.
            rect.set(verticalOffset,verticalOffset,width-verticalOffset,height/2);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setShader(new LinearGradient(0,0,0,height/2,actualStartColor,actualEndColor,Shader.TileMode.MIRROR));

            canvas.drawRect(rect,paint);
            paint.setShader(null);

            rect.set(verticalOffset,height/2,width-verticalOffset,height-verticalOffset);
            paint.setShader(new LinearGradient(0,height/2,0,height,actualColor3,actualColor4,Shader.TileMode.MIRROR));
            canvas.drawRect(rect,paint);
            paint.setShader(null);

            rect.set(verticalOffset,verticalOffset,width-verticalOffset,height-verticalOffset);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.dpToPx(1));
            paint.setColor(borderColor);
            canvas.drawRoundRect(rect,radius,radius,paint);

            // FILL_AND_STROKE with a 1dp stroke widens the mask by half a stroke past the outline,
            // so the outer half of the border survives the masking pass.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(this.dpToPx(1));
            // DST_IN keeps layer pixels only where this rounded rectangle is drawn, which trims
            // the square gradient corners to the rounded outline.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRoundRect(rect,radius,radius,paint);
            paint.setXfermode(null);
            canvas.restore();

            drawBorder=false;
        }
        else if (gradientStartColor != 0 && gradientEndColor != 0) {
            // Two-colour mode draws one gradient over the full height inside a single rounded
            // rectangle.
            rect.set(verticalOffset,verticalOffset,width-verticalOffset,height-verticalOffset);

            int         actualStartColor=gradientStartColor,actualEndColor=gradientEndColor;

            if(!isEnabled()) {
                actualStartColor=(actualStartColor&0x00FFFFFF)|0x80000000;
                actualEndColor=(actualEndColor&0x00FFFFFF)|0x80000000;
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setShader(new LinearGradient(0,0,0,height,actualStartColor,actualEndColor,Shader.TileMode.MIRROR));
            canvas.drawRoundRect(rect,radius,radius,paint);
            paint.setShader(null);
        }
        else
            drawBorder=false;

        // Strokes a 1dp border along the rect left by the chosen branch, which matches the fill
        // inset.
        if(drawBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.dpToPx(1));
            paint.setColor(borderColor);
            canvas.drawRoundRect(rect,radius,radius,paint);
        }

        // The text is drawn after the background so it appears on top of it.
        super.onDraw(canvas);

        if(icon!=null) {
            // The icon is built once. It is rendered at its intrinsic size into a bitmap that
            // keeps alpha unless the drawable is opaque, then scaled with filtering to an iconSize
            // square, and the unscaled bitmap is recycled straight away.
            if(scaledIconBitmap==null) {
               int    w=icon.getIntrinsicWidth();
               int    h=icon.getIntrinsicHeight();
               Config config=(icon.getOpacity()!=PixelFormat.OPAQUE)?Config.ARGB_8888:Config.RGB_565;

               iconBitmap=Bitmap.createBitmap(w,h,config);
               iconCanvas=new Canvas(iconBitmap);
               icon.setBounds(0,0,w,h);
               icon.draw(iconCanvas);
               scaledIconBitmap=Bitmap.createScaledBitmap(iconBitmap,iconSize,iconSize,true);
               iconBitmap.recycle();
           }

           // Centred vertically: a height of 48 with an iconSize of 40 gives a top of 24 - 20 = 4.
           canvas.drawBitmap(scaledIconBitmap,super.getPaddingLeft(),(getHeight()/2)-(iconSize/2),paint);
       }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handling runs first so click detection keeps working. The pressed flag only
        // drives the custom colour, and the base result is returned unchanged.
        boolean    processed=super.onTouchEvent(event);

        switch(event.getAction()) {
           case MotionEvent.ACTION_DOWN:
                pressed=true;
                invalidate();
                break;
           case MotionEvent.ACTION_UP:
           case MotionEvent.ACTION_CANCEL:
                pressed=false;
                invalidate();
                break;
        }

        return processed;
    }
}
