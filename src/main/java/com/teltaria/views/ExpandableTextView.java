package com.teltaria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.teltaria.util.TextHelper;

/**
 * Shows at most trimLength+1 characters followed by a "continue reading" marker. Tapping the view
 * toggles between the trimmed and the full text.
 */
public class ExpandableTextView extends TextView
{
	private final String LOG_TAG						= "ExpandableTextView";

	/*Methods to view a long string partially and provide the user with a view more button*/

	/*Default Character Minimum limit*/
	private static final int DEFAULT_TRIM_LENGTH 		= 300;

	/*Text for the "Show More"*/
	private static final String ELLIPSIS 				= "...continue reading";

	/*Actual text to be displayed*/
	private CharSequence originalText;

	/*Trimmed version of the original text*/
	private CharSequence trimmedText;

	/*Character trim limit*/
	private int trimLength;

	/*BufferType passed on to the displayed text*/
	private BufferType bufferType;

	/*Whether the original text is trimmed or not*/
	private boolean trim = true;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(final Context context, AttributeSet attrs)
	{
		super(context, attrs);

		/*Load all the values in the themed attribute set*/
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs,
				R.styleable.ExpandableTextView
				);

		/*Set the maximum length from the attribute value. Use the default length if not found.
		 * This trims again the text that the layout set while the length was still 0*/
		setTrimLength(typedArray.getInt(
				R.styleable.ExpandableTextView_trimLength,
				DEFAULT_TRIM_LENGTH));
		
		// The TypedArray must be recycled once read.
		typedArray.recycle();

		/*A simple onClickListener to toggle between "Show More" and "Show Less"*/
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trim = !trim;
				setText();
			}
		});
		
		// LinkMovementMethod makes the links produced by makeRawLinksClickable respond to taps.
		setMovementMethod(LinkMovementMethod.getInstance());
		// This is the same colour as the ellipsis font, #88C2E2 (136, 194, 226).
		setLinkTextColor(Color.rgb(136, 194, 226));
	}

	/*Simple function to set text when the text is in ReadMore mode*/
	private void setText()
	{
		super.setText(getDisplayableText(),this.bufferType);
	}
	
	/*Function returns the 'appropriate' text - Trimmed or Original, depending 
	 * on trim*/
	private CharSequence getDisplayableText()
	{
		return trim ? trimmedText : originalText;
	}

	/*Function is used to set either of the text and the buffer type depending on
	 * the trim variable */
	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// originalText must be set before getTrimmedText runs, because that method reads the field
		// rather than its argument.
		originalText = text;
		
		trimmedText = getTrimmedText(text);
		
		bufferType = type;
		// New text always starts collapsed.
		trim = true;
		setText();
	}

	@Override
	public CharSequence getText()
	{
		// Returns the full text even while the trimmed version is shown.
		return originalText;
	}
	
	private CharSequence getTrimmedText(CharSequence text)
	{
		// Null text, or text no longer than trimLength, is shown unchanged, so toggling has no
		// visible effect.
		if (originalText != null && originalText.length() > trimLength)
		{
			StringBuilder sb = new StringBuilder(originalText);
			String temp = sb.substring(0, trimLength+1);
			// Trims only when the cut plus the marker is still shorter than the text. With
			// trimLength 300 the cut is 301 characters and the marker adds 19, so the text must
			// exceed 320 characters.
			if(temp.length()+ELLIPSIS.length()<originalText.length()){
				/*insert tags into the trimmed text*/
				temp = TextHelper.searchAndInsertTags(temp);

				String ellipsizedText = (
						"<font color=#88C2E2>"+ELLIPSIS+"</font>");
				/*make raw links clickable*/
				return TextHelper.makeRawLinksClickable(temp + ellipsizedText);
			}
		}
		return originalText;
	}

	/*Gets the original text that was trimmed*/
	public CharSequence getOriginalText()
	{
		return originalText;
	}

	/*Sets the character limit of the text shown*/
	public void setTrimLength(int trimLength)
	{
		this.trimLength = trimLength;
		// Keeps the current expanded or collapsed state while redrawing.
		trimmedText = getTrimmedText(originalText);
		setText();
	}

	/*Gets the character trim limit*/
	public int getTrimLength()
	{
		return trimLength;
	}
}
