/*
 * Paints one dictionary entry straight onto the canvas without child views. The compact form shows
 * the word type, the ellipsized word and the ellipsized translation on two lines, plus an arrow.
 * The detailed form lays out the word, a bracketed phonetic and the translation with TextRenderer,
 * wrapping the text. The paints, the arrow and the pixel metrics are static and built once in the
 * static initializer. Because those paints are shared, each onDraw first recolors them from the
 * current theme's styled attributes. setDto and setDetailed only store state and request layout,
 * and the entry is read at draw time.
 */
package com.mibetia.dict;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.DeviceUtils;
import com.mibetia.dict.util.TextRenderer;

public class WordCellView extends View {
	private static Paint wordPaint = new Paint();
	private static Paint italicPaint;
	private static Paint translationPaint;
	private static Paint phoneticPaint;
	private static Paint strokePaint;
	private static Drawable arrowDrawable;
	private static int arrowWidth;
	private static int arrowHeight;
	private static int bottomLineHeight;
	private static int textBaselineOffset;
	private static int lineSpacing;

	static {
		// These system colors are only initial values, since every onDraw overwrites them; the
		// text sizes are read once here from dimension resources.
		int wordColor = Resources.getSystem().getColor(android.R.color.primary_text_dark);
		int translationColor = Resources.getSystem().getColor(android.R.color.secondary_text_dark);

		Context context = StaticContextApplication.getAppContext();
		Resources resources = context.getResources();
		float wordPointSize = resources.getDimension(R.dimen.wordcell_font_word);
		float translationPointSize = resources.getDimension(R.dimen.wordcell_font_translation);

		wordPaint.setColor(wordColor);
		wordPaint.setTextSize(wordPointSize);
		wordPaint.setAntiAlias(true);
		wordPaint.setFakeBoldText(true);

		italicPaint = new Paint();
		italicPaint.setColor(wordColor);
		italicPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		italicPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
		italicPaint.setTextSize(wordPointSize);
		italicPaint.setAntiAlias(true);

		translationPaint = new Paint();
		translationPaint.setColor(translationColor);
		translationPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		translationPaint.setTextSize(translationPointSize);
		translationPaint.setAntiAlias(true);

		phoneticPaint = new Paint();
		phoneticPaint.setColor(Resources.getSystem().getColor(android.R.color.tertiary_text_dark));
		// The phonetic text is 90% of the word size; a 20 px word gives 18 px.
		phoneticPaint.setTextSize(wordPointSize * 0.9f);
		phoneticPaint.setAntiAlias(true);
		phoneticPaint.setTypeface(Typeface.createFromAsset(resources.getAssets(), "fonts/phonetic.ttf"));

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setColor(Resources.getSystem().getColor(android.R.color.background_light));

		context = StaticContextApplication.getAppContext();
		arrowDrawable = resources.getDrawable(R.drawable.detailarrow);
		arrowWidth = resources.getDimensionPixelSize(R.dimen.wordcell_arrow_width);
		arrowHeight = resources.getDimensionPixelSize(R.dimen.wordcell_arrow_height);
		// Converted once to pixels for the application context's density.
		bottomLineHeight = DeviceUtils.dpToPx(1, context);
		textBaselineOffset = -DeviceUtils.dpToPx(2, context);
		lineSpacing = DeviceUtils.dpToPx(4, context);
	}
	private boolean iconsShowing = true;
	private boolean arrowShowing = true;
	private boolean detailed;
	private boolean drawBackground = true;
	private byte backgroundIdx;
	private Translation dto;
	private int position;

	public WordCellView(final Context context) {
		super(context);
	}

	public WordCellView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Saved so that restore at the end undoes the padding clip set below.
		canvas.save();

		// Colors are resolved from the context's theme on every draw and default to black when the
		// theme lacks an attribute. The TypedArray stays open until the bottom line drawable has
		// been read.
		TypedArray a = getContext().obtainStyledAttributes(R.styleable.com_mibetia_dict_DetailView);
		int wordColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_wordColor, Color.BLACK);
		int phoneticColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_phoneticColor, Color.BLACK);
		int translationColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_translationColor, Color.BLACK);

		italicPaint.setColor(wordColor);
		wordPaint.setColor(wordColor);
		phoneticPaint.setColor(phoneticColor);
		translationPaint.setColor(translationColor);

		if (this.drawBackground) {
			Drawable backgroundDrawable = this.getBackground();
			if (backgroundDrawable != null) {
				backgroundDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
				backgroundDrawable.draw(canvas);
			}
		}

		if (dto != null) {
			final int x = getPaddingLeft();
			final int y = getPaddingTop();
			canvas.clipRect(x, y, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

			if (!detailed) {
				final String translation = dto.getTranslation();
				// The room left after the left padding and the arrow slot; the right padding is
				// not subtracted.
				final int maxWidth = (this.getWidth() - arrowWidth - x);
				float offsetX = 0;
				float offsetY = 0;

				String typeOfWord = dto.getWordType();
				if (typeOfWord != null && typeOfWord.length() != 0) {
					// The baseline is the top padding minus ascent, which is negative, so the
					// glyph tops sit on the padding edge.
					canvas.drawText(typeOfWord, x + offsetX, y - italicPaint.ascent() + offsetY, italicPaint);
					offsetX += italicPaint.measureText(typeOfWord);
				}

				String word = dto.getWord();
				// offsetY stays 0 in this branch, so the word gets maxWidth minus the width of the
				// word type.
				if (wordPaint.measureText(word) > (maxWidth - offsetX - offsetY)) {
					word = ellipsize(word, (int) (maxWidth - offsetX - offsetY), wordPaint);
				}

				canvas.drawText(word, x + offsetX + offsetY, y - wordPaint.ascent(), wordPaint);

				if (translationPaint.measureText(translation) > maxWidth) {
					// The second baseline sits below the word's text size and descent, plus the
					// translation's ascent and the lineSpacing gap.
					canvas.drawText(ellipsize(translation, maxWidth, translationPaint), x + offsetY, y + wordPaint.getTextSize() + wordPaint.descent() - translationPaint.ascent() + lineSpacing, translationPaint);
				} else {
					canvas.drawText(translation, x + offsetY, y + wordPaint.getTextSize() + wordPaint.descent() - translationPaint.ascent() + lineSpacing, translationPaint);
				}
			} else {
				final float availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();
				// One pixel is left free at the right edge.
				final float availableWidth = getWidth() - 1 - x - getPaddingRight();
				float offsetX = 0;
				float offsetY = 0;
				// The returned point is used as the end of the drawn text: y as the height
				// consumed and x as where the last line stops.
				final PointF wordEnd = TextRenderer.drawWrapped(dto.getDetailWord(), wordPaint, canvas, x + offsetX, y, availableWidth, availableHeight - offsetY);
				offsetY += wordEnd.y;

				final String phonetic = dto.getPhonetic();

				if (phonetic != null && phonetic.length() != 0) {
					final String bracketedPhonetic = " [" + phonetic + "]";
					// The phonetic goes on a new line when it does not fit after the word.
					if (TextRenderer.measureWrapped(bracketedPhonetic, phoneticPaint).x > availableWidth - wordEnd.x) {

						// On its own line the phonetic drops its leading space through
						// substring(1), and the height it takes is added to offsetY.
						offsetY += TextRenderer.drawWrapped(bracketedPhonetic.substring(1), phoneticPaint, canvas, x + offsetX, y + offsetY + textBaselineOffset, availableWidth, availableHeight - offsetY).y;

					} else {
						// In the fitting case the phonetic starts at the word's end x, with only
						// the baseline offset added to the top y, and offsetY is left unchanged.
						TextRenderer.drawWrapped(bracketedPhonetic, phoneticPaint, canvas, x + offsetX + wordEnd.x, y + textBaselineOffset, availableWidth - wordEnd.x, availableHeight);
					}

				}

				final String translation = dto.getTranslation();

				// The translation starts below the word and any phonetic that took its own line,
				// and it is drawn 5 px narrower.
				TextRenderer.drawWrapped(translation, translationPaint, canvas, x + offsetX, y + offsetY, availableWidth - 5, availableHeight - offsetY);

			}

			if (this.iconsShowing) {

				if (this.arrowShowing) {
					final int paddingRight = getPaddingRight();
					// The arrow is centred vertically: height 60 with arrowHeight 20 gives top 20
					// and bottom 40.
					arrowDrawable.setBounds(getWidth() - paddingRight - 1 - arrowWidth, (getHeight() - arrowHeight) / 2, getWidth() - paddingRight - 1, (getHeight() - arrowHeight) / 2 + arrowHeight);
					arrowDrawable.draw(canvas);
				}
				final Drawable bottomLineDrawable = a.getDrawable(R.styleable.com_mibetia_dict_DetailView_bottomLine);
				if (bottomLineDrawable != null) {
					// The line spans the full width and ends one pixel above the bottom edge.
					bottomLineDrawable.setBounds(0, (getHeight() - 1 - bottomLineHeight), getWidth(), getHeight() - 1);
					bottomLineDrawable.draw(canvas);
				}
			}
		}
		canvas.restore();
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setDetailed(final boolean detailed) {
		this.detailed = detailed;
		requestLayout();
	}

	public byte getBackgroundIdx() {
		return backgroundIdx;
	}

	public void setBackgroundIdx(final byte backgroundIdx) {
		this.backgroundIdx = backgroundIdx;
	}

	public Translation getDto() {
		return dto;
	}

	public void setDto(final Translation dto) {
		this.dto = dto;
		requestLayout();
		invalidate();
	}

	// Binary search for the prefix that fits into the given width together with the ellipsis.
	@SuppressWarnings("boxing")
	private String ellipsize(final String text, final int width, final Paint paint) {
		final String ell = "...";
		final int measure = width - (int) paint.measureText(ell);

		int min = 0;
		int max = text.length();
		int offset = 0;
		int measured = 0;

		do {
			offset = min + (max - min) / 2;
			measured = (int) paint.measureText(text, 0, offset);
			if (measured == measure) {
				break;
			}

			if (measured > measure) {
				max = offset;
			} else {
				min = offset;
			}
		} while ((max - min) >= 2);

		if (offset > 0 && offset <= text.length()) {
			return text.substring(0, offset - 1) + ell;
		}
		return text.substring(0, 1) + ell;

	}

	public int getPosition() {
		return position;
	}

	public void setPosition(final int position) {
		this.position = position;
	}

	public boolean getDetailed() {
		return this.detailed;
	}

	public void setIconsShowing(boolean iconsShowing) {
		this.iconsShowing = iconsShowing;
	}

	public void setArrowShowing(boolean arrowShowing) {
		this.arrowShowing = arrowShowing;
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}
}
