/*
 * A card view that inflates a price layout, fills its price, period, currency and monthly-price
 * texts from XML attributes, and lets callers change those values and the trial label's visibility
 * later. Clicks are handled by the card itself: the listener is stored here rather than given to
 * the base view, and touch and key dispatch call it on release before the normal dispatch runs.
 * The constructor has to inflate the layout before the child lookups, because the child views
 * exist only after inflation.
 */
package com.alrirel.premium

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView

class PriceView : CardView {
    private lateinit var priceText: TextView
    private lateinit var timeText: TextView
    private lateinit var currencyText: TextView
    private lateinit var monthlyPriceText: TextView
    private lateinit var trialText: TextView
    private var clickListener: OnClickListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflating with this card as the root attaches the layout's children to it, which is what
        // lets the findViewById calls below succeed.
        View.inflate(context, R.layout.view_price, this)
        // The typed array is recycled at the end of the constructor, after all four strings have
        // been read from it.
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.PriceView, 0, 0)
        priceText = findViewById(R.id.priceTextView)
        timeText = findViewById(R.id.timeTextView)
        currencyText = findViewById(R.id.currencyTextView)
        monthlyPriceText = findViewById(R.id.monthlyPriceTextView)
        trialText = findViewById(R.id.trialTextView)
        // getString returns null for an attribute left out of the XML, and a TextView given null
        // text shows nothing.
        val price = a.getString(R.styleable.PriceView_price)
        val time = a.getString(R.styleable.PriceView_time)
        val currency = a.getString(R.styleable.PriceView_currency)
        val monthlyPrice = a.getString(R.styleable.PriceView_monthlyPrice)
        priceText.text = price
        timeText.text = time
        currencyText.text = currency
        monthlyPriceText.text = monthlyPrice
        a.recycle()
    }

    fun setPrice(price: String) {
        priceText.text = price
        // New text can change the card's size, so a new layout pass is requested as well as a
        // redraw.
        invalidate()
        requestLayout()
    }
    fun setMonthlyPrice(currency: String) {
        monthlyPriceText.text = currency
        invalidate()
        requestLayout()
    }
    fun setCurrency(currency: String) {
        currencyText.text = currency
        invalidate()
        requestLayout()
    }
    /**
     * GONE takes the trial label out of the layout completely, so the card can shrink when the
     * label is hidden.
     */
    fun setFreeTrial(visible: Boolean) {
        if (visible) {
            trialText.visibility = VISIBLE
        } else {
            trialText.visibility = GONE
        }
        invalidate()
        requestLayout()
    }

    /**
     * The base implementation is not called, so the framework's own click handling never receives
     * this listener; only the two dispatch overrides below call it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Lifting a finger counts as a click. The listener runs first, and then the event still
        // goes through normal dispatch, whose result is returned.
        if (event.action == MotionEvent.ACTION_UP) {
            clickListener?.onClick(this)
        }
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the release of D-pad center or Enter counts, so holding or pressing the key
        // triggers one click rather than one per key-down.
        if (event.action == KeyEvent.ACTION_UP && (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            clickListener?.onClick(this)
        }
        return super.dispatchKeyEvent(event)
    }
}
