/*
 * Bundles many unrelated roles into one class: each constructor sets a role number in kind and
 * fills the two untyped slots first and second, and each method casts those slots to the types its
 * role needs, so calling a method on a holder built for another role fails with
 * ClassCastException. The roles include thresholding a luminance source into a BitMatrix and
 * finding alignment patterns and pixel runs in it, polynomial arithmetic with the ModulusField in
 * first and the coefficients in second, a per-row table sized from a BoundingBox, emoji deletion
 * and glyph checks, action-mode and fragment-lifecycle forwarding, location listener registration,
 * and a cache of Play services availability results. Polynomial operations return new holders
 * built through the trimming constructor, and binarizeImage computes its matrix once and keeps it
 * in second for later calls. Only onPreferenceClick and toString branch on kind; the other methods
 * rely on the slots set by whichever constructor created the holder.
 */
package app.dispatch

import android.animation.Animator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.text.Editable
import android.text.Selection
import android.util.SparseIntArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.SurfaceHolder
import android.view.animation.Animation
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.j0_2
import androidx.appcompat.app.u_2
import androidx.emoji2.text.q_2
import androidx.emoji2.text.EmojiSpan as x_2
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.h0_2
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.r_2
import androidx.recyclerview.widget.s0_2

import com.google.android.gms.internal.location.zzee
import com.google.android.gms.internal.location.zzeg
import com.google.android.gms.internal.location.zzei
import com.google.android.gms.location.LocationRequest
import com.selrovio.chizroid.DispSettingAct
import com.selrovio.chizroid.ExternalImportService
import com.selrovio.chizroid.MainAct
import com.selrovio.chizroid.R

import androidx.appcompat.view.ActionMode as SupportActionMode
import alignment.AlignmentPattern
import alignment.AlignmentPatternFinder
import com.google.zxing.ResultPoint
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.zxing.NotFoundException
import com.google.zxing.ResultPointCallback as PointCallback
import binder.BinderProxy
import bits.Binarizer
import com.google.zxing.common.BitArray
import com.google.zxing.common.BitMatrix
import bounds.BoundingBox
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.api.Api.Client as ClientInfo
import collection.SimpleMap
import com.google.android.gms.common.GoogleApiAvailabilityLight as ApiAvailability
import common.SpanFactory
import compat.PaintCompat
import androidx.core.graphics.PaintCompat as PaintCompatApi23
import androidx.activity.result.contract.ActivityResultContract as ResultContract
import core.Table
import androidx.core.view.ViewCompat as ViewHelper
import emoji.EmojiEditableFactory
import emoji.EmojiTextWatcher
import features.Features
import kotlin.jvm.internal.Intrinsics as NullChecks
import loader.LoaderViewModel
import location.LocationCallbackHolder
import location.LocationClient
import location.LocationService
import location.LocationTransport
import location.ParcelHelper
import location.ResultCallback
import location.StatusCallback
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuWrapperICS as MenuWrapper
import modulus.ModulusField
import androidx.core.provider.FontsContractCompat.FontRequestCallback as RequestCallback
import support.ActionModeCallbackWrapper
import android.text.TextUtils as Texts
import tasks.TaskCompletion
import androidx.core.util.Pair as ValuePair
import viewmodel.DefaultExtras

import java.io.PrintWriter
import java.nio.ByteBuffer
import java.util.Formatter
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList

import app.ui.DialogClickListener
import app.ui.AppUtil
import app.ui.CancelListener
import app.ui.BookmarkEntry
import app.ui.ClickHandler
import app.ui.ShortCallback as IconSelectListener
import app.ui.PaintConfig
import app.ui.CommonGraphics
import app.ui.HashMapCallback as MapResultListener
import app.ui.DialogClickListener3 as PairClickListener
import app.ui.IndexListener
import app.ui.BookmarkSettingsFragment
import app.ui.CancelHandler
import app.ui.StringPairListener
import app.ui.TrackStore

/**
 * Holder whose role is selected by [kind]; [first] and [second] carry the state of that role.
 */
class MultiRoleHolder : Preference.OnPreferenceClickListener, RemoteCall<Any?, Any?>, StringPairListener, MapResultListener,
    IconSelectListener, IndexListener {

    /**
     * Role number set by each constructor. Only onPreferenceClick and toString read it to pick a
     * branch, e.g. 7 expands a preference group on click and 13 prints a polynomial.
     */
    @JvmField
    var kind = 0

    /**
     * First untyped slot. Its type depends on the role: a BitMatrix for detectFinderPattern and
     * the line-sampling methods, a Binarizer for binarizeImage and binarizeRow, a ModulusField for
     * the polynomial methods, a BoundingBox for toIndex.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second untyped slot: e.g. the coefficient IntArray of a polynomial, the cached matrix of
     * binarizeImage, the row array of the bounding-box table, or the PointCallback handed to the
     * alignment finder.
     */
    @JvmField
    var second: Any? = null

    /**
     * Leaves both slots null; the EditText and LifecycleOwner constructors delegate here and then
     * fill the slots themselves.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Puts the single object in first and leaves second null.
     */
    constructor(k: Int, o: Any?) {
        this.kind = k; first = o
    }

    /**
     * Keeps argument order: o goes to first and o2 to second.
     */
    constructor(o: Any?, k: Int, o2: Any?) {
        this.kind = k; first = o; second = o2
    }

    // The first argument goes to second and the second argument to first.
    constructor(o: Any?, o2: Any?, k: Int, @Suppress("UNUSED_PARAMETER") dummy: Boolean) {
        // The Boolean only tells this overload apart from the three-argument one; its value is
        // never read.
        this.kind = k; second = o; first = o2
    }

    constructor(e_: androidx.activity.result.ActivityResultRegistry, s1: String, @Suppress("UNUSED_PARAMETER") contract: ResultContract<*, *>) {
        // Kind 1 keeps the registry in second and the key string in first; the contract only
        // selects the overload and is not stored.
        this.kind = 1; second = e_; first = s1
    }

    companion object {
        /**
         * Deletes a whole emoji span that touches the cursor and returns true; in every other case
         * returns false and leaves the text as it was. A key with modifiers, no selection (-1) or
         * a non-empty selection never deletes. isCursorLeft picks which edge counts: true matches
         * a span that starts at the cursor, false one that ends at it, and a cursor strictly
         * inside a span matches either way.
         */
        @JvmStatic
        fun deleteEmojiSpan(editable: Editable, event: KeyEvent, isCursorLeft: Boolean): Boolean {
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, x_2::class.java)
                    if (spans.isNullOrEmpty().not()) {
                        for (x_ in spans) {
                            val spanStart = editable.getSpanStart(x_)
                            val spanEnd = editable.getSpanEnd(x_)
                            // Example: with a span over 4..6, a cursor at 4 with isCursorLeft
                            // true, at 6 with false, or at 5 with either, deletes 4..6. Only the
                            // first matching span in the array returned by getSpans is removed,
                            // because the method returns right after the delete.
                            if (isCursorLeft && spanStart == selectionStart
                                    || (isCursorLeft.not() && spanEnd == selectionStart)
                                    || (selectionStart > spanStart && selectionStart < spanEnd)) {
                                editable.delete(spanStart, spanEnd)
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }
    }

    @Throws(NotFoundException::class)
    fun detectFinderPattern(f1: Float, f3: Float, i1: Int, i4: Int): AlignmentPattern {
        // Half-width of the window in pixels: f1 = 2.5 and f3 = 4 give 10, so around x = 100 the
        // window starts at 90. endX and endY below hold the window's width and height, not an end
        // coordinate; for an image 200 wide, endX is 110 - 90 = 20.
        val i5 = (f3 * f1).toInt()
        val startX = Math.max(0, i1 - i5)
        val bi = first as BitMatrix
        val endX = Math.min(bi.width - 1, i1 + i5) - startX
        // The window must span at least three modules; with f1 = 2.5 a width under 7.5 pixels
        // throws.
        if (endX.toFloat() < 3.0f * f1) {
            throw NotFoundException.getNotFoundInstance()
        }
        val startY = Math.max(0, i4 - i5)
        val endY = Math.min(bi.height - 1, i4 + i5) - startY
        if (endY.toFloat() < 3.0f * f1) {
            throw NotFoundException.getNotFoundInstance()
        }
        return AlignmentPatternFinder(
            first as BitMatrix,
            startX,
            startY,
            endX,
            endY,
            f1,
            second as PointCallback
        ).let { fp ->
            val ic = fp.startX
            // maxX is one past the last scanned column, so x < maxX keeps the scan inside the
            // window.
            val maxX = ic + fp.width
            val middleY = fp.height / 2 + fp.startY
            val stateCount = IntArray(3)
            for (iy in 0 until fp.height) {
                // Search from the middle outwards, alternating below and above.
                val y = (if ((iy and 1) == 0) (iy + 1) / 2 else -((iy + 1) / 2)) + middleY
                // stateCount holds the widths of a white run, a black run and a white run; it is
                // cleared at the start of each row.
                stateCount[0] = 0
                stateCount[1] = 0
                stateCount[2] = 0
                var x = ic
                // Leading white pixels are skipped, so counting starts at the first black pixel of
                // the row and stateCount[0] stays 0 until a shift fills it.
                while (x < maxX && (fp.image.get(x, y).not())) {
                    x++
                }
                var currentState = 0
                while (x < maxX) {
                    if (fp.image.get(x, y)) {
                        if (currentState == 1) {
                            stateCount[1]++
                        } else if (currentState == 2) {
                            if (fp.foundPatternCross(stateCount)) {
                                val pattern = fp.handlePossibleCenter(y, x, stateCount)
                                if (pattern != null) {
                                    return@let pattern
                                }
                            }
                            // No confirmed centre: the trailing white run becomes the leading one
                            // and the current black pixel starts a new black run, so overlapping
                            // white-black-white triples are each tested. Example: counts [1, 3, 2]
                            // shift to [2, 1, 0].
                            stateCount[0] = stateCount[2]
                            stateCount[1] = 1
                            stateCount[2] = 0
                            currentState = 1
                        } else {
                            // In state 0 a black pixel moves counting to the black run.
                            stateCount[++currentState]++
                        }
                    } else {
                        // A white pixel ends the black run and starts the trailing white run;
                        // white in state 0 or 2 just extends the current run.
                        if (currentState == 1) {
                            currentState++
                        }
                        stateCount[currentState]++
                    }
                    x++
                }
                // A triple whose trailing white run reaches the window edge is still checked, with
                // maxX passed as the column.
                if (fp.foundPatternCross(stateCount)) {
                    val pattern = fp.handlePossibleCenter(y, maxX, stateCount)
                    if (pattern != null) {
                        return@let pattern
                    }
                }
            }
            // No row returned a confirmed pattern, so fall back to the first stored candidate, or
            // throw when there is none.
            if (fp.possibleCenters.isEmpty()) {
                throw NotFoundException.getNotFoundInstance()
            }
            fp.possibleCenters[0] as AlignmentPattern
        }
    }

    /**
     * Returns the black-and-white matrix for the Binarizer in first. The result is stored in the
     * binarizer's matrix field and in second, so later calls return the same object without
     * rescanning. Images under 40 pixels in either dimension use one global threshold; larger ones
     * use a threshold per 8x8 block, averaged over a 5x5 neighbourhood of blocks.
     */
    fun binarizeImage(): BitMatrix {
        if (second as BitMatrix? == null) {
            val binarizer = first as Binarizer
            var cached = binarizer.matrix
            if (cached == null) {
                val source = binarizer.source
                val width = source.width
                val height = source.height
                if (width < 40 || height < 40) {
                    // Small images use one global black point.
                    val byteMatrix = BitMatrix(width, height)
                    // rowBuffer is grown only when shorter than the width and otherwise reused
                    // across calls.
                    if (binarizer.rowBuffer.size < width) {
                        binarizer.rowBuffer = ByteArray(width)
                    }
                    // 32 buckets of 8 luminance levels each: value v goes to bucket v shr 3, e.g.
                    // 200 goes to bucket 25. binarizeRow fills the same buckets, so they are
                    // cleared first.
                    val buckets = binarizer.buckets
                    for (i in 0 until 32) {
                        buckets[i] = 0
                    }
                    // The histogram samples the rows at 1/5 to 4/5 of the height and only the
                    // middle three fifths of each; for width 30 that is columns 6 to 23.
                    for (y in 1 until 5) {
                        val row = source.getRow(height * y / 5, binarizer.rowBuffer)
                        val right = (width shl 2) / 5
                        for (x in width / 5 until right) {
                            buckets[(row[x].toInt() and 0xFF) shr 3]++
                        }
                    }
                    val blackPoint = Binarizer.estimateBlackPoint(buckets)
                    val pixels = source.getMatrix()
                    for (y in 0 until height) {
                        val offset = y * width
                        for (x in 0 until width) {
                            // Pixels strictly darker than the black point are set, i.e. black.
                            if ((pixels[offset + x].toInt() and 0xFF) < blackPoint) {
                                byteMatrix.set(x, y)
                            }
                        }
                    }
                    binarizer.matrix = byteMatrix
                } else {
                    // Larger images use a local black point per 8x8 block.
                    val pixels = source.getMatrix()
                    // Block count rounded up: width 100 gives 12 full blocks plus a partial one,
                    // so 13.
                    var subWidth = width shr 3
                    if ((width and 7) != 0) {
                        subWidth++
                    }
                    var subHeight = height shr 3
                    if ((height and 7) != 0) {
                        subHeight++
                    }
                    val blackPoints = Array(subHeight) { IntArray(subWidth) }
                    for (y in 0 until subHeight) {
                        var yOffset = y shl 3
                        val maxYOffset = height - 8
                        // The last block is moved back to end at the image edge and overlaps its
                        // neighbour; height 100 puts block 12 at y 92 instead of 96. The 40-pixel
                        // minimum keeps height - 8 non-negative.
                        if (yOffset > maxYOffset) {
                            yOffset = maxYOffset
                        }
                        for (x in 0 until subWidth) {
                            var xOffset = x shl 3
                            val maxXOffset = width - 8
                            if (xOffset > maxXOffset) {
                                xOffset = maxXOffset
                            }
                            // offset points into the row-major luminance array at the block's
                            // top-left pixel and advances by width per row.
                            var offset = yOffset * width + xOffset
                            var yy = 0
                            var minP = 255
                            var sum = 0
                            var maxP = 0
                            while (yy < 8) {
                                for (xx in 0 until 8) {
                                    val pixel = pixels[offset + xx].toInt() and 0xFF
                                    sum += pixel
                                    if (pixel < minP) {
                                        minP = pixel
                                    }
                                    if (pixel > maxP) {
                                        maxP = pixel
                                    }
                                }
                                if (maxP - minP > 24) {
                                    // Enough contrast: only the sum of the remaining rows is needed.
                                    yy++
                                    while (true) {
                                        offset += width
                                        if (yy >= 8) {
                                            break
                                        }
                                        for (xx in 0 until 8) {
                                            sum += pixels[offset + xx].toInt() and 0xFF
                                        }
                                        yy++
                                    }
                                }
                                // After the fast path yy is already 8, so this increment ends the
                                // while loop.
                                yy++
                                offset += width
                            }
                            // The 64 pixels' sum divided by 64, e.g. a sum of 8000 gives 125.
                            var average = sum shr 6
                            // A flat block (range 24 or less) gets half its minimum, e.g. a
                            // uniform 50 gives 25. Away from the first row and column, if the
                            // minimum is below the weighted neighbour average (left block twice,
                            // above and above-left once each), that average is used instead:
                            // neighbours of 120 make the uniform-50 block 120.
                            if (maxP - minP <= 24) {
                                average = minP / 2
                                if (y > 0 && x > 0) {
                                    val above = blackPoints[y - 1]
                                    val current = blackPoints[y]
                                    val neighbors = (current[x - 1] * 2 + above[x] + above[x - 1]) / 4
                                    if (minP < neighbors) {
                                        average = neighbors
                                    }
                                }
                            }
                            blackPoints[y][x] = average
                        }
                    }
                    val byteMatrix = BitMatrix(width, height)
                    for (y in 0 until subHeight) {
                        var yOffset = y shl 3
                        val maxYOffset = height - 8
                        if (yOffset > maxYOffset) {
                            yOffset = maxYOffset
                        }
                        for (x in 0 until subWidth) {
                            var xOffset = x shl 3
                            val maxXOffset = width - 8
                            if (xOffset > maxXOffset) {
                                xOffset = maxXOffset
                            }
                            // left and top clamp the centre of the 5x5 block window into the grid:
                            // columns 0 and 1 use centre 2, and columns past subWidth - 3 use
                            // subWidth - 3; with 13 columns, x = 12 uses centre 10. Five blocks
                            // per axis are needed, which the 40-pixel minimum gives.
                            var left = subWidth - 3
                            if (x < 2) {
                                left = 2
                            } else if (x <= left) {
                                left = x
                            }
                            var top = subHeight - 3
                            if (y < 2) {
                                top = 2
                            } else if (y <= top) {
                                top = y
                            }
                            // Average of the surrounding 5x5 blocks.
                            var sum = 0
                            for (z in -2..2) {
                                val blackRow = blackPoints[top + z]
                                sum = blackRow[left - 2] + blackRow[left - 1] + blackRow[left] +
                                        blackRow[left + 1] + blackRow[left + 2] + sum
                            }
                            // Integer mean of the 25 block values; pixels at or below it are set,
                            // whereas the small-image path uses a strict less-than.
                            val average = sum / 25
                            var offset = yOffset * width + xOffset
                            var yy = 0
                            while (yy < 8) {
                                for (xx in 0 until 8) {
                                    if ((pixels[offset + xx].toInt() and 0xFF) <= average) {
                                        byteMatrix.set(xOffset + xx, yOffset + yy)
                                    }
                                }
                                yy++
                                offset += width
                            }
                        }
                    }
                    binarizer.matrix = byteMatrix
                }
                cached = binarizer.matrix
            }
            second = cached
        }
        return second as BitMatrix
    }

    /**
     * Thresholds row y of the source into a BitArray: the given one is reused and cleared when at
     * least as wide as the source, otherwise a new one is allocated, so callers must use the
     * returned array. Each call builds a histogram of that row alone, overwriting the buckets and
     * rowBuffer that binarizeImage also uses.
     */
    fun binarizeRow(row: BitArray, y: Int): BitArray {
        val binarizer = first as Binarizer
        val source = binarizer.source
        val width = source.width
        var result = row
        if (result.size < width) {
            result = BitArray(width)
        } else {
            val length = result.bitArray.size
            for (i in 0 until length) {
                result.bitArray[i] = 0
            }
        }
        if (binarizer.rowBuffer.size < width) {
            binarizer.rowBuffer = ByteArray(width)
        }
        val buckets = binarizer.buckets
        for (i in 0 until 32) {
            buckets[i] = 0
        }
        val luminances = source.getRow(y, binarizer.rowBuffer)
        for (i in 0 until width) {
            buckets[(luminances[i].toInt() and 0xFF) shr 3]++
        }
        val blackPoint = Binarizer.estimateBlackPoint(buckets)
        // Rows under 3 pixels cannot be sharpened and use a plain less-than test.
        if (width < 3) {
            for (i in 0 until width) {
                if ((luminances[i].toInt() and 0xFF) < blackPoint) {
                    result.set(i)
                }
            }
        } else {
            // Sharpen with the neighbours before comparing to the black point.
            var left = luminances[0].toInt() and 0xFF
            var center = luminances[1].toInt() and 0xFF
            var i = 1
            while (i < width - 1) {
                val next = i + 1
                val right = luminances[next].toInt() and 0xFF
                // The sharpened value is (4 * center - left - right) / 2: left 100, center 80,
                // right 100 give (320 - 200) / 2 = 60. The first and last pixel of the row are
                // never set in this branch.
                if (((center shl 2) - left - right) / 2 < blackPoint) {
                    result.set(i)
                }
                left = center
                i = next
                center = right
            }
        }
        return result
    }

    /**
     * Returns the entry stored for row i1, or else the nearest non-null entry within 4 rows,
     * trying the lower index before the higher one at each distance; null when none is found. i1
     * is translated by toIndex, so it must lie between the box's minY and maxY or the first lookup
     * is out of range. Example: with slots 3 and 2 empty and slot 4 filled, a lookup at 3 returns
     * slot 4.
     */
    fun findNearby(i1: Int): s0_2? {
        val index = toIndex(i1)
        val entries = second as Array<s0_2?>
        val entry = entries[index]
        if (entry != null) {
            return entry
        }
        for (distance in 1 until 5) {
            val below = toIndex(i1) - distance
            if (below >= 0) {
                val candidate = entries[below]
                if (candidate != null) {
                    return candidate
                }
            }
            val above = toIndex(i1) + distance
            if (above < entries.size) {
                val candidate = entries[above]
                if (candidate != null) {
                    return candidate
                }
            }
        }
        return null
    }

    /**
     * Coefficients are stored highest degree first, so degree 0 reads the last element: for [3, 0,
     * 5], coefficientAt(0) is 5 and coefficientAt(2) is 3.
     */
    fun coefficientAt(degree: Int): Int {
        val coefficients = second as IntArray
        return coefficients[coefficients.size - 1 - degree]
    }

    /**
     * Degree is the array length minus one; the trimming constructor keeps the leading coefficient
     * non-zero except for the single-element zero polynomial.
     */
    fun degree(): Int {
        return (second as IntArray).size - 1
    }

    /**
     * Decides whether the paint of the checker in second draws start..end of the sequence as one
     * real glyph, and caches the answer in metadata.c: the code measures only while c is 0, then
     * writes 2 for yes or 1 for no and returns c == 2. Below API 23, an entry whose stored SDK
     * value is above the running SDK is answered no without measuring.
     */
    fun hasGlyph(sequence: CharSequence, start: Int, end: Int, metadata: q_2): Boolean {
        if (metadata.c == 0) {
            val checker = second as androidx.emoji2.text.e_2
            val table: Table = metadata.b()
            val offset = table.offsetOf(8)
            // offsetOf returns 0 when the field is absent, and that case reads as 0, which never
            // blocks measuring.
            val sdkAdded: Short = if (offset != 0) (table.buffer as ByteBuffer).getShort(offset + table.position) else 0
            val sdk = Build.VERSION.SDK_INT
            val result = run glyph@{
                if (sdk >= 23 || sdkAdded <= sdk) {
                    @Suppress("UNCHECKED_CAST")
                    val builders = androidx.emoji2.text.e_2.b as ThreadLocal<StringBuilder?>
                    if (builders.get() == null) {
                        builders.set(StringBuilder())
                    }
                    val builder = builders.get() as StringBuilder
                    builder.setLength(0)
                    for (i in start until end) {
                        builder.append(sequence[i])
                    }
                    val paint: Paint = checker.a
                    val text = builder.toString()
                    @Suppress("UNCHECKED_CAST")
                    val rectPairs = PaintCompat.rectPairs as ThreadLocal<ValuePair<Rect, Rect>?>
                    if (Build.VERSION.SDK_INT >= 23) {
                        // From API 23 the platform's hasGlyph decides alone and the width checks
                        // below are skipped.
                        return@glyph PaintCompatApi23.hasGlyph(paint, text)
                    }
                    val length = text.length
                    // A single whitespace character counts as drawable without measuring.
                    if (length == 1 && Character.isWhitespace(text[0])) {
                        return@glyph true
                    }
                    val tofuWidth = paint.measureText("\udb3f\udffd")
                    val mWidth = paint.measureText("m")
                    val textWidth = paint.measureText(text)
                    var sumWidth = 0.0f
                    // Text drawn with zero width counts as having no glyph.
                    if (textWidth == 0.0f) {
                        return@glyph false
                    }
                    if (text.codePointCount(0, text.length) > 1) {
                        // A sequence drawn wider than two glyphs or as its separate parts is not one glyph.
                        if (textWidth > mWidth * 2.0f) {
                            return@glyph false
                        }
                        // Example: two code points 20 wide each sum to 40; drawn together at 40
                        // wide the sequence is rejected as separate parts, at 24 wide it passes
                        // this check.
                        var i = 0
                        while (i < length) {
                            val next = Character.charCount(text.codePointAt(i)) + i
                            sumWidth += paint.measureText(text, i, next)
                            i = next
                        }
                        if (textWidth >= sumWidth) {
                            return@glyph false
                        }
                    }
                    // A width different from the tofu string's means a glyph was drawn; equal
                    // widths fall through to comparing text bounds, where equal bounds count as no
                    // glyph.
                    if (textWidth != tofuWidth) {
                        return@glyph true
                    }
                    // The Rect pair is kept per thread, reused across calls and emptied before
                    // use.
                    var pair = rectPairs.get()
                    if (pair == null) {
                        pair = ValuePair(Rect(), Rect())
                        rectPairs.set(pair)
                    } else {
                        pair.first.setEmpty()
                        pair.second.setEmpty()
                    }
                    val tofuBounds = pair.first
                    paint.getTextBounds("\udb3f\udffd", 0, 2, tofuBounds)
                    val textBounds = pair.second
                    paint.getTextBounds(text, 0, length, textBounds)
                    return@glyph !tofuBounds.equals(textBounds)
                }
                false
            }
            metadata.c = if (result) 2 else 1
        }
        return metadata.c == 2
    }

    fun toIndex(i1: Int): Int {
        // Row index relative to the box's minY: minY 10 and row 13 give index 3.
        return i1 - (first as BoundingBox).minY
    }

    fun isZero(): Boolean {
        // Only the first coefficient is checked, which holds because the trimming constructor
        // stores a zero polynomial as the single element [0] and any other with a non-zero head.
        return (second as IntArray)[0] == 0
    }

    /**
     * Multiplies each coefficient by scalar in the field. Scalar 0 returns the field's zero holder
     * and scalar 1 returns this same holder, not a copy.
     */
    fun multiplyScalar(scalar: Int): MultiRoleHolder {
        val modulus = first as ModulusField
        if (scalar == 0) {
            return modulus.zero
        }
        if (scalar == 1) {
            return this
        }
        val coefficients = second as IntArray
        val length = coefficients.size
        val product = IntArray(length)
        for (i in 0 until length) {
            product[i] = modulus.multiply(coefficients[i], scalar)
        }
        return MultiRoleHolder(modulus, product)
    }

    /**
     * Long multiplication: coefficient i of this times coefficient j of other is added into index
     * i + j, so lengths 3 and 2 give 4 coefficients. Both holders must have equal ModulusField
     * objects, else IllegalArgumentException; if either is zero the field's zero holder is
     * returned.
     */
    fun multiply(other: MultiRoleHolder): MultiRoleHolder {
        val otherModulus = other.first as ModulusField
        val modulus = first as ModulusField
        if (modulus != otherModulus) {
            throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        }
        if (!isZero() && !other.isZero()) {
            val coefficients = second as IntArray
            val length = coefficients.size
            val otherCoefficients = other.second as IntArray
            val otherLength = otherCoefficients.size
            val product = IntArray(length + otherLength - 1)
            for (i in 0 until length) {
                val coefficient = coefficients[i]
                for (j in 0 until otherLength) {
                    val index = i + j
                    product[index] = modulus.add(product[index], modulus.multiply(coefficient, otherCoefficients[j]))
                }
            }
            return MultiRoleHolder(modulus, product)
        }
        return modulus.zero
    }

    /**
     * Forwards the destroy to the platform callback held by the wrapper in first before touching
     * the delegate in second. Any earlier animator is cancelled before a new fade to alpha 0 is
     * started and stored, and insets are requested again after the field is cleared.
     */
    fun onDestroyActionMode(mode: SupportActionMode) {
        val wrapper = first as ActionModeCallbackWrapper
        val wrapped = wrapper.wrap(mode)
        (wrapper.callback as ActionMode.Callback).onDestroyActionMode(wrapped)
        val delegate = second as j0_2
        if (delegate.w != null) {
            delegate.l.decorView.removeCallbacks(delegate.x)
        }
        if (delegate.v != null) {
            val previous = delegate.y
            previous?.cancel()
            val animator = ViewHelper.animate(delegate.v)
            animator.alpha(0.0f)
            delegate.y = animator
            animator.setListener(u_2(2, this))
        }
        delegate.u = null
        ViewHelper.requestApplyInsets(delegate.A)
        delegate.J()
    }

    /**
     * Insets are requested before the callback runs. Each MenuBuilder is wrapped once and the
     * wrapper cached in the wrapper's menus map keyed by the builder, so repeated prepare calls
     * pass the callback the same Menu object.
     */
    fun onPrepareActionMode(mode: SupportActionMode, menu: MenuBuilder): Boolean {
        ViewHelper.requestApplyInsets((second as j0_2).A)
        val wrapper = first as ActionModeCallbackWrapper
        val wrapped = wrapper.wrap(mode)
        @Suppress("UNCHECKED_CAST")
        val menus = wrapper.menus as SimpleMap<Any?, Any?>
        var wrappedMenu = menus.getOrDefault(menu, null) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(wrapper.context as Context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (wrapper.callback as ActionMode.Callback).onPrepareActionMode(wrapped, wrappedMenu)
    }

    /**
     * Status 0 posts the fetched value to the callback in first through ResultRunnable; any other
     * status posts CallbackRunnable with that status. Both run on the Handler in second, not on
     * the calling thread.
     */
    fun postResult(result: FetchResult) {
        val status = result.status
        val handler = second as Handler
        val callback = first as RequestCallback
        if (status == 0) {
            handler.post(ResultRunnable(callback, 0, result.value))
            return
        }
        handler.post(CallbackRunnable(callback, status))
    }

    // Distance to the end of a black-white-black run along the line, NaN if it is not found.
    fun sampleLineLength(x1: Int, y1: Int, x2: Int, y2: Int): Float {
        // Steep lines are walked with x and y swapped, so the loop always steps one pixel along
        // the longer axis: from (0, 0) to (2, 10) the loop's x runs over the real y values 0 to
        // 10.
        val steep = Math.abs(y2 - y1) > Math.abs(x2 - x1)
        val fromX: Int
        val fromY: Int
        val toX: Int
        val toY: Int
        if (steep) {
            fromX = y1
            fromY = x1
            toX = y2
            toY = x2
        } else {
            fromX = x1
            fromY = y1
            toX = x2
            toY = y2
        }
        val dx = Math.abs(toX - fromX)
        val dy = Math.abs(toY - fromY)
        // Bresenham error term: starting at -dx / 2, adding dy per step and moving y once it turns
        // positive keeps the walk within half a pixel of the true line.
        var error = -dx / 2
        val xStep = if (fromX < toX) 1 else -1
        val yStep = if (fromY < toY) 1 else -1
        var state = 0
        val xLimit = toX + xStep
        var x = fromX
        var y = fromY
        while (x != xLimit) {
            val realX = if (steep) y else x
            val realY = if (steep) x else y
            // state 0 ends at the first white pixel, state 1 at the next black one, and in state 2
            // the next white pixel returns its distance from the start. Example: starting on black
            // with white from 3, black from 5 and white at 9 along a horizontal line returns 9.
            if ((state == 1) == (first as BitMatrix).get(realX, realY)) {
                if (state == 2) {
                    val diffX = x - fromX
                    val diffY = y - fromY
                    return Math.sqrt((diffY * diffY + diffX * diffX).toDouble()).toFloat()
                }
                state++
            }
            error += dy
            if (error > 0) {
                // The walk stops early rather than stepping y past toY.
                if (y == toY) break
                y += yStep
                error -= dx
            }
            x += xStep
        }
        // Ending while still in the second black run counts as found, measured to one step past
        // the end point; any other state gives NaN.
        return if (state == 2) {
            val diffX = xLimit - fromX
            val diffY = toY - fromY
            Math.sqrt((diffY * diffY + diffX * diffX).toDouble()).toFloat()
        } else Float.NaN
    }

    // Measures the run in both directions from the start point, clipping the mirrored line to the image.
    fun sampleLineLengthBothWays(fromX: Int, fromY: Int, toX: Int, toY: Int): Float {
        val result = sampleLineLength(fromX, fromY, toX, toY)
        // Mirror of the end point through the start: from x 50 towards 80 gives 20.
        var otherToX = fromX - (toX - fromX)
        val image = first as BitMatrix
        var otherToY = 0
        val scale: Float
        // When the mirrored x leaves the image it is clamped to the edge and scale records the
        // share of the mirrored vector kept: fromX 10 and mirrored x -20 give scale 10 / 30 and x
        // 0.
        if (otherToX < 0) {
            scale = fromX.toFloat() / (fromX - otherToX)
            otherToX = 0
        } else {
            val width = image.width
            if (otherToX >= width) {
                scale = (width - 1 - fromX).toFloat() / (otherToX - fromX)
                otherToX = width - 1
            } else {
                scale = 1.0f
            }
        }
        val fromYFloat = fromY.toFloat()
        // The y offset is shrunk by the same x scale so the clipped line keeps its direction; a
        // clip in y then rescales the x offset by scaleY.
        val mirroredY = (fromYFloat - (toY - fromY) * scale).toInt()
        val scaleY: Float
        if (mirroredY < 0) {
            scaleY = fromYFloat / (fromY - mirroredY)
        } else {
            val height = image.height
            if (mirroredY >= height) {
                scaleY = (height - 1 - fromY).toFloat() / (mirroredY - fromY)
                otherToY = height - 1
            } else {
                otherToY = mirroredY
                scaleY = 1.0f
            }
        }
        // The start pixel is counted in both halves, so 1 is subtracted; NaN from either half
        // makes the sum NaN.
        return sampleLineLength(fromX, fromY, ((otherToX - fromX) * scaleY + fromX).toInt(), otherToY) + result - 1.0f
    }

    /**
     * Negates other's coefficients modulo 929 and adds them: 5 becomes 924, and 0 stays 0 because
     * (929 - 0) % 929 is 0. Both holders must have equal ModulusField objects, and a zero other
     * returns this unchanged.
     */
    fun subtract(other: MultiRoleHolder): MultiRoleHolder {
        val otherModulus = other.first as ModulusField
        if ((first as ModulusField) != otherModulus) {
            throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        }
        if (other.isZero()) {
            return this
        }
        val coefficients = other.second as IntArray
        val length = coefficients.size
        val negated = IntArray(length)
        for (i in 0 until length) {
            negated[i] = (929 - coefficients[i]) % 929
        }
        return add(MultiRoleHolder(other.first as ModulusField, negated))
    }

    /**
     * Returns the availability result for the client's minimum APK version, caching it in the
     * SparseIntArray in first, where -1 means not cached. Before querying the instance in second,
     * the loop looks for a higher version already cached as 0 and then stores and returns 0
     * without a query: with {20: 0}, asking for 15 caches and returns 0. Non-zero results for
     * higher versions do not count.
     */
    fun resolveAvailability(context: Context, client: ClientInfo): Int {
        Preconditions.checkNotNull(context)
        Preconditions.checkNotNull(client)
        val minVersion = client.minApkVersion
        val cache = first as SparseIntArray
        val cached = cache.get(minVersion, -1)
        if (cached != -1) {
            return cached
        }
        var result = 0
        var i = 0
        while (true) {
            if (i >= cache.size()) {
                result = -1
                break
            }
            // A higher version already known to be available means this one is too.
            val key = cache.keyAt(i)
            if (key > minVersion && cache.get(key) == 0) {
                break
            }
            i++
        }
        if (result == -1) {
            result = (second as ApiAvailability).isGooglePlayServicesAvailable(context, minVersion)
        }
        cache.put(minVersion, result)
        return result
    }

    /**
     * Clears the preferences file and writes one int per map entry: the entry's first string minus
     * 2 forms the key "A" + index and the map key is the value, so key 7 with first string "5"
     * stores A3 = 7. A non-numeric string throws before apply, so the file is left as it was. Then
     * the colour cache is reloaded, the overlay refreshed, the dialog in second dismissed and menu
     * command 28 sent.
     */
    override fun onResult(map: HashMap<*, *>) {
        val act = first as MainAct
        val editor: SharedPreferences.Editor = act.getSharedPreferences("DTDUDO", 0).edit()
        editor.clear()
        for (entry in map.entries) {
            val index = Integer.parseInt((entry.value as Array<String>)[0]) - 2
            TrackStore.log("fixed:v,k=" + entry.key + "," + index)
            editor.putInt("A" + index, entry.key as Int)
        }
        editor.apply()
        TrackStore.loadColorCache(act)
        act.refreshOverlay()
        (second as AlertDialog).dismiss()
        act.handleMenuCommand(28)
    }

    /**
     * Registers the callback holder in first for the LocationRequest in second through a binder
     * transaction on the client's service. The listener map is changed under its own lock: without
     * the listener-registration feature an existing transport is reused with its holder updated,
     * otherwise a new transport is created and put in the map. The completion is wrapped in a
     * callback handed to the service.
     */
    override fun accept(source: Any, listener: Any) {
        val completion = listener as TaskCompletion
        val client = source as LocationClient
        val callback = first as LocationCallbackHolder
        val locationRequest = second as LocationRequest
        val holder = callback.holder()
        val registrationKey = holder.key
        Objects.requireNonNull(registrationKey)
        val supported = client.hasFeature(Features.LISTENER_REGISTRATION)
        @Suppress("UNCHECKED_CAST")
        val listeners = client.listeners as SimpleMap<Any?, Any?>
        synchronized(client.listeners) {
            var existing = listeners.getOrDefault(registrationKey, null) as LocationTransport?
            val transport: LocationTransport
            if (existing != null && !supported) {
                existing.updateHolder(holder)
                transport = existing
                existing = null
            } else {
                transport = LocationTransport(callback)
                listeners.put(registrationKey, transport)
            }
            // With the feature, a transport already registered under the key travels in the
            // registration alongside the new one and the call uses transaction 88; without it, an
            // update request is sent with transaction 59.
            if (supported) {
                val service: BinderProxy = client.service() as LocationService
                val identityHashCode = System.identityHashCode(registrationKey.listener)
                // The tag joins the key's type name and the listener's identity hash in decimal,
                // e.g. "Foo@12345".
                val tag = registrationKey.typeName + "@" + identityHashCode
                val registration = zzee(2, existing, transport, null, tag)
                val statusCallback = StatusCallback(null, completion)
                val parcel: Parcel = service.obtainData()
                ParcelHelper.write(parcel, registration)
                ParcelHelper.write(parcel, locationRequest)
                parcel.writeStrongBinder(statusCallback)
                service.transact(parcel, 88)
            } else {
                val service: BinderProxy = client.service() as LocationService
                val request = zzeg(
                    locationRequest, null, false, false, false,
                    false, Long.MAX_VALUE
                )
                val resultCallback = ResultCallback(completion, transport)
                val identityHashCode = System.identityHashCode(registrationKey.listener)
                val tag = registrationKey.typeName + "@" + identityHashCode
                val update = zzei(1, request, null, transport, null, resultCallback, tag)
                val parcel: Parcel = service.obtainData()
                ParcelHelper.write(parcel, update)
                service.transact(parcel, 59)
            }
        }
    }

    /**
     * icon is used as an index, so it must be within CommonGraphics.pinDrawableIds.
     */
    override fun accept(icon: Short) {
        // Shows the chosen pin drawable on the button in first and stores the same index in the
        // PaintConfig carried by the ClickHandler in second.
        val resource = CommonGraphics.pinDrawableIds[icon.toInt()]
        (first as ImageButton).setImageResource(resource)
        ((second as ClickHandler).arg as PaintConfig).pinIndex = icon
    }

    /**
     * Adds coefficients aligned at the constant term: the shorter array is added to the tail of
     * the longer one and the longer one's extra leading coefficients are copied, so [1, 2, 3] +
     * [4, 5] gives [1, 6, 8] before reduction in the field. A zero operand returns the other
     * holder itself; equal ModulusField objects are required.
     */
    fun add(other: MultiRoleHolder): MultiRoleHolder {
        val otherModulus = other.first as ModulusField
        val modulus = first as ModulusField
        if (modulus != otherModulus) {
            throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        }
        if (isZero()) {
            return other
        }
        if (other.isZero()) {
            return this
        }
        var larger = second as IntArray
        val length = larger.size
        var smaller = other.second as IntArray
        // Equal lengths are swapped too, which does not change the sum; leading terms that cancel
        // are trimmed by the constructor.
        if (length <= smaller.size) {
            val swap = larger
            larger = smaller
            smaller = swap
        }
        val sum = IntArray(larger.size)
        val lengthDiff = larger.size - smaller.size
        System.arraycopy(larger, 0, sum, 0, lengthDiff)
        for (i in lengthDiff until larger.size) {
            sum[i] = modulus.add(smaller[i - lengthDiff], larger[i])
        }
        return MultiRoleHolder(modulus, sum)
    }

    /**
     * Appends "name=value" to the list in first; String.valueOf turns null into "null". toString
     * for kind 19 prints these entries in insertion order.
     */
    fun addValue(value: Any?, name: String) {
        val entry = Texts.concat(name, "=", java.lang.String.valueOf(value))
        @Suppress("UNCHECKED_CAST")
        (first as ArrayList<Any?>).add(entry)
    }

    /**
     * Estimates module size from the black-white-black runs measured through each pattern towards
     * the other. If one direction gives NaN the other alone is divided by 7, e.g. 28 gives 4; both
     * NaN give NaN.
     */
    fun calculateModuleSizeOneWay(pattern: ResultPoint, otherPattern: ResultPoint): Float {
        val fromX = pattern.x.toInt()
        val fromY = pattern.y.toInt()
        val toX = otherPattern.x.toInt()
        val toY = otherPattern.y.toInt()
        val moduleSizeEst1 = sampleLineLengthBothWays(fromX, fromY, toX, toY)
        val moduleSizeEst2 = sampleLineLengthBothWays(otherPattern.x.toInt(), toY, pattern.x.toInt(), fromY)
        return if (moduleSizeEst1.isNaN()) {
            moduleSizeEst2 / 7.0f
        } else if (moduleSizeEst2.isNaN()) {
            moduleSizeEst1 / 7.0f
        } else {
            // Average them, and divide by 7 since we've counted the width of 3 black modules,
            // and 1 white and 1 black module on either side. Ergo, divide sum by 14.
            (moduleSizeEst1 + moduleSizeEst2) / 14.0f
        }
    }

    /**
     * Kind 7 shows all children of the group in first and reposts the runnable on the handler held
     * by second, removing any pending copy first so only one is queued. Other kinds open a
     * confirmation dialog on the settings fragment's activity, with OK handled by
     * DialogClickListener(11, this). Returning true marks the click as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (kind) {
            7 -> {
                (first as PreferenceGroup).initialExpandedChildrenCount = Integer.MAX_VALUE
                val c_ = second as r_2
                val handler = c_.g
                val runnable = c_.h
                handler.removeCallbacks(runnable)
                handler.post(runnable)
                return true
            }
            else -> {
                val dsa = (second as BookmarkSettingsFragment).settingAct
                AlertDialog.Builder(dsa)
                        .setTitle(R.string.gu_multiseg_dt).setMessage(R.string.bsa_resetrecent_dt)
                        .setPositiveButton(R.string.dialog_ok, DialogClickListener(11, this))
                        .setNegativeButton(R.string.dialog_cancel, CancelListener(13))
                        .show()
                return true
            }
        }
    }

    // Callbacks go to the parent fragment manager first; no local callbacks are expected.
    fun dispatchOnFragmentActivityCreated(onlyRecursive: Boolean) {
        // The parent manager's dispatcher is always called with true, whatever onlyRecursive is.
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentActivityCreated(true)
        }
        // An empty list in first returns normally; a non-null first element throws
        // ClassCastException, and a null one throws NullPointerException whatever onlyRecursive
        // is. The other dispatch methods below follow this same shape.
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same shape as dispatchOnFragmentActivityCreated: forward to the parent manager with true,
     * then return only when the list in first is empty.
     */
    fun dispatchOnFragmentAttached(onlyRecursive: Boolean) {
        val manager = second as h0_2
        val host: FragmentActivity? = manager.n.j
        val parent = manager.p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentAttached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Forwards to the parent manager with true; returns normally only when the list in first is
     * empty.
     */
    fun dispatchOnFragmentCreated(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Forwards to the parent manager with true; any element in the list in first makes it throw.
     */
    fun dispatchOnFragmentDestroyed(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentDestroyed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentDetached(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentDetached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Stores both strings as settings 20 and 51 and clears the two static label caches after the
     * write, then asks for confirmation. Yes, no and cancel each call back into this holder
     * through their own listener, with a new BookmarkEntry passed to the yes listener.
     */
    override fun onEvent(firstValue: String, secondValue: String) {
        val activity = first as Activity
        DispSettingAct.putStringSetting(20, activity, firstValue)
        DispSettingAct.putStringSetting(51, activity, secondValue)
        DispSettingAct.commonLabelCache = null
        DispSettingAct.commonLabelNameCache = null
        val state = BookmarkEntry()
        AlertDialog.Builder(activity).setIcon(R.drawable.labelset).setTitle(R.string.dsa_commonlabel_confirm_dt)
                .setMessage(R.string.dsa_commonlabel_confirm_dm)
                .setPositiveButton(R.string.dialog_yes, PairClickListener(this, 10, state))
                .setNegativeButton(R.string.dialog_no, DialogClickListener(15, this)).show()
                .setOnCancelListener(CancelHandler(3, this))
    }

    /**
     * Forwards to the parent manager with true before checking the list in first.
     */
    fun dispatchOnFragmentPaused(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentPaused(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same shape as dispatchOnFragmentAttached, forwarding the pre-attach with true.
     */
    fun dispatchOnFragmentPreAttached(onlyRecursive: Boolean) {
        val manager = second as h0_2
        val host: FragmentActivity? = manager.n.j
        val parent = manager.p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentPreAttached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Forwards to the parent manager with true; returns normally only for an empty list.
     */
    fun dispatchOnFragmentPreCreated(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentPreCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Forwards to the parent manager with true before checking the list in first.
     */
    fun dispatchOnFragmentResumed(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentResumed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Reports progress for the label in first, scaled by 0.02: 25 gives 0.5 and 50 gives 1.0.
     */
    override fun onSelected(value: Int) {
        val verbose = (second as ExternalImportService).debugLog
        (second as ExternalImportService).showProgress(first as String, value * 0.02f)
    }

    /**
     * Forwards to the parent manager with true; any element in the list makes it throw.
     */
    fun dispatchOnFragmentSaveInstanceState(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentSaveInstanceState(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    override fun toString(): String {
        when (kind) {
            // Kind 12 prints one line per row slot: the index, then the entry's f and e values, or
            // blanks for an empty slot, e.g. "  3:    |   ".
            12 -> {
                val formatter = Formatter()
                val entries = second as Array<s0_2?>
                var index = 0
                for (entry in entries) {
                    if (entry == null) {
                        formatter.format("%3d:    |   %n", index)
                        index++
                    } else {
                        formatter.format("%3d: %3d|%3d%n", index, entry.f, entry.e)
                        index++
                    }
                }
                val text = formatter.toString()
                formatter.close()
                return text
            }
            13 -> {
                // Kind 13 prints from the highest degree down, skipping zero terms and omitting a
                // coefficient of 1 except at degree 0: [1, 0, 5] prints "x^2 + 5".
                val builder = StringBuilder(degree() * 8)
                for (degree in degree() downTo 0) {
                    var coefficient = coefficientAt(degree)
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            builder.append(" - ")
                            coefficient = -coefficient
                        } else if (builder.length > 0) {
                            builder.append(" + ")
                        }
                        if (degree == 0 || coefficient != 1) {
                            builder.append(coefficient)
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                builder.append('x')
                            } else {
                                builder.append("x^")
                                builder.append(degree)
                            }
                        }
                    }
                }
                return builder.toString()
            }
            // Kind 15 prints the binarized matrix, or an empty string if NotFoundException is
            // thrown.
            15 -> {
                var text = ""
                try {
                    text = binarizeImage().toString()
                } catch (e: NotFoundException) {
                }
                return text
            }
            // Kind 17 names the owner in first by its simple class name; when that is empty, as
            // for anonymous classes, it uses the text after the last dot of the full name, e.g.
            // "Main$1" from "com.x.Main$1". Both identity hashes are printed in hex.
            17 -> {
                val builder = StringBuilder(128).append("LoaderManager{")
                        .append(Integer.toHexString(System.identityHashCode(this))).append(" in ")
                val owner: Any = first!!
                var simpleName = owner.javaClass.simpleName
                if (simpleName.length <= 0) {
                    simpleName = owner.javaClass.name
                    val lastIndexOf = simpleName.lastIndexOf('.')
                    if (lastIndexOf > 0) {
                        simpleName = simpleName.substring(lastIndexOf + 1)
                    }
                }
                return builder.append(simpleName).append('{')
                        .append(Integer.toHexString(System.identityHashCode(owner))).append("}}").toString()
            }
            // Kind 19 prints the owner's simple class name and the addValue entries separated by
            // commas, e.g. "Foo{a=1, b=null}".
            19 -> {
                val builder = StringBuilder(100)
                builder.append(second!!.javaClass.simpleName)
                builder.append('{')
                val values = first as ArrayList<*>
                val size = values.size
                for (i in 0 until size) {
                    builder.append(values[i] as String)
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    fun dispatchOnFragmentStarted(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentStarted(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentStopped(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentStopped(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentViewCreated(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentViewCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentViewDestroyed(onlyRecursive: Boolean) {
        val parent = (second as h0_2).p
        if (parent != null) {
            parent.j().k.dispatchOnFragmentViewDestroyed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Prints the header only when the loader model in second has loaders. With any loader, a
     * non-null first value throws ClassCastException; otherwise the key is printed and a
     * NullPointerException follows.
     */
    fun dump(prefix: String, writer: PrintWriter) {
        val loaders = (second as LoaderViewModel).loaders
        if (loaders.size > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            if (loaders.size > 0) {
                if (loaders.values[0] != null) {
                    throw ClassCastException()
                }
                writer.print(prefix)
                writer.print("  #")
                writer.print(loaders.keys[0])
                writer.print(": ")
                throw NullPointerException()
            }
        }
    }

    /**
     * Point 0 returns the constant term and point 1 the field sum of all coefficients; any other
     * point uses Horner's rule from the highest coefficient, so [2, 3, 4] at 5 computes (2 * 5 +
     * 3) * 5 + 4 = 69 before reduction.
     */
    fun evaluateAt(point: Int): Int {
        if (point == 0) {
            return coefficientAt(0)
        }
        val modulus = first as ModulusField
        val coefficients = second as IntArray
        if (point == 1) {
            var result = 0
            for (coefficient in coefficients) {
                result = modulus.add(result, coefficient)
            }
            return result
        }
        var result = coefficients[0]
        for (i in 1 until coefficients.size) {
            result = modulus.add(modulus.multiply(point, result), coefficients[i])
        }
        return result
    }

    /**
     * Kind 19: second is the owner named by toString and first starts as the empty list that
     * addValue fills.
     */
    constructor(owner: Any?) {
        this.kind = 19
        second = owner
        first = ArrayList<Any?>()
    }

    /**
     * Kind 20: the availability cache in first starts empty; the null check runs before the
     * instance is stored in second.
     */
    constructor(availability: ApiAvailability) {
        this.kind = 20
        first = SparseIntArray()
        Preconditions.checkNotNull(availability)
        second = availability
    }

    /**
     * Kind 21 keeps a surface holder in first; the texture constructor below uses second instead,
     * so the filled slot shows which was given.
     */
    constructor(holder: SurfaceHolder?) {
        this.kind = 21
        if (holder == null) {
            throw IllegalArgumentException("surfaceHolder may not be null")
        }
        first = holder
    }

    constructor(texture: SurfaceTexture?) {
        this.kind = 21
        if (texture == null) {
            throw IllegalArgumentException("surfaceTexture may not be null")
        }
        second = texture
    }

    // Leading zero coefficients are dropped; all zeros become the single coefficient 0.
    constructor(modulus: ModulusField, coefficients: IntArray) {
        this.kind = 13
        if (coefficients.size == 0) {
            throw IllegalArgumentException()
        }
        first = modulus
        val length = coefficients.size
        // Example: [0, 0, 3, 1] is stored as [3, 1] and [0, 0] as [0]; a single [0] or an array
        // with a non-zero head is stored as given, without copying, so the caller's array is
        // shared. An empty array throws IllegalArgumentException.
        var firstNonZero = 1
        if (length > 1 && coefficients[0] == 0) {
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == length) {
                second = intArrayOf(0)
            } else {
                val trimmedLength = length - firstNonZero
                val trimmed = IntArray(trimmedLength)
                System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmedLength)
                second = trimmed
            }
        } else {
            second = coefficients
        }
    }

    /**
     * Kind 12: keeps a new BoundingBox built from box and one empty slot per row from minY to maxY
     * inclusive, so minY 10 and maxY 14 give 5 slots.
     */
    constructor(box: BoundingBox) {
        this.kind = 12
        first = BoundingBox(box)
        second = arrayOfNulls<s0_2>(box.maxY - box.minY + 1)
    }

    /**
     * Kind 6: the list the dispatch methods check goes in first and the fragment manager they
     * forward through goes in second.
     */
    constructor(manager: h0_2) {
        this.kind = 6
        first = CopyOnWriteArrayList<Any?>()
        second = manager
    }

    constructor(runnable: Runnable) {
        // Kind 9 keeps the runnable in first and an empty list in second.
        this.kind = 9
        second = CopyOnWriteArrayList<Any?>()
        HashMap<Any?, Any?>()
        first = runnable
    }

    constructor(
        wrapper: ActionModeCallbackWrapper,
        @Suppress("UNUSED_PARAMETER") spanFactory: SpanFactory,
        checker: androidx.emoji2.text.e_2
    ) {
        // Kind 4: the action-mode wrapper goes in first and the glyph checker read by hasGlyph in
        // second; the span factory is not stored.
        this.kind = 4
        first = wrapper
        second = checker
    }

    constructor(animation: Animation) {
        // Kind 5 sets exactly one slot: the Animation in first here, the Animator in second in the
        // next constructor.
        this.kind = 5
        first = animation
        second = null
    }

    constructor(animator: Animator) {
        this.kind = 5
        first = null
        second = animator
    }

    constructor(editText: EditText) : this(14) {
        // Kind 14: attaches a new watcher to the EditText and installs the shared editable
        // factory, created under LOCK with a second null check so concurrent constructors create
        // only one instance.
        first = editText
        val watcher = EmojiTextWatcher(editText)
        second = watcher
        editText.addTextChangedListener(watcher)
        if (EmojiEditableFactory.instance == null) {
            val lock = EmojiEditableFactory.LOCK
            synchronized(lock) {
                if (EmojiEditableFactory.instance == null) {
                    EmojiEditableFactory.instance = EmojiEditableFactory()
                }
            }
        }
        editText.setEditableFactory(EmojiEditableFactory.instance)
    }

    /**
     * Kind 17: looks up the LoaderViewModel in the store's map under the default key built from
     * its canonical name, creating and storing a new model when the stored object is not a
     * LoaderViewModel; any object it replaces has a() invoked.
     */
    constructor(owner: androidx.lifecycle.LifecycleOwner, store: androidx.lifecycle.j0_2) : this(17) {
        first = owner
        NullChecks.checkNotNull(store, "store")
        val defaultExtras = DefaultExtras.EMPTY
        NullChecks.checkNotNull(defaultExtras, "defaultCreationExtras")
        val canonicalName = LoaderViewModel::class.java.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        // The key is a fixed prefix plus the canonical name, so every holder built on the same
        // store finds the same model.
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName
        NullChecks.checkNotNull(key, "key")
        val modelClass = LoaderViewModel::class.java
        @Suppress("UNCHECKED_CAST")
        val models = store.a as HashMap<String, androidx.lifecycle.h0_2?>
        var model = models[key]
        if (modelClass.isInstance(model)) {
            if (model == null) {
                throw NullPointerException("null cannot be cast to non-null type T of androidx.lifecycle.ViewModelProvider.get")
            }
        } else {
            val extras: MutableMap<Any?, Any?> = LinkedHashMap()
            extras.putAll(defaultExtras.map)
            extras[androidx.lifecycle.i0_2.b] = key
            model = try {
                LoaderViewModel()
            } catch (e: AbstractMethodError) {
                LoaderViewModel()
            }
            val previous = models.put(key, model)
            previous?.a()
        }
        second = model as LoaderViewModel
    }

    constructor() {
        // Kind 24 starts with two empty maps, one in each slot.
        this.kind = 24
        first = HashMap<Any?, Any?>()
        second = HashMap<Any?, Any?>()
    }
}
