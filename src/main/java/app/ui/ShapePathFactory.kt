package app.ui

import android.graphics.Path
import android.graphics.RectF

/**
 * Factory for creating common shape Paths used in custom views.
 */
object ShapePathFactory {
    
    /**
     * Creates a Path for a rounded rectangle with configurable corner radius.
     */
    @JvmStatic
    fun createRoundedRectPath(
        width: Int,
        height: Int,
        strokeInset: Float,
        cornerRadius: Float
    ): Path {
        // For example a radius of 8 gives 16-wide corner ovals, placed inward from each edge by
        // strokeInset.
        val diameter = cornerRadius * 2
        
        // Each arcTo draws a straight line from the current point to the arc start, forming the
        // edges between corners.
        return Path().apply {
            // Start from top edge after the rounded corner
            moveTo(cornerRadius, strokeInset)
            
            // Top-right corner arc and right edge
            arcTo(
                RectF(
                    width - strokeInset - diameter, strokeInset,
                    width - strokeInset, diameter + strokeInset
                ),
                270f, 90f
            )
            
            // Bottom-right corner arc and bottom edge
            arcTo(
                RectF(
                    width - strokeInset - diameter, height - strokeInset - diameter,
                    width - strokeInset, height - strokeInset
                ),
                360f, 90f
            )
            
            // Bottom-left corner arc and left edge
            arcTo(
                RectF(
                    strokeInset, height - strokeInset - diameter,
                    diameter + strokeInset, height - strokeInset
                ),
                90f, 90f
            )
            
            // Top-left corner arc
            arcTo(
                RectF(
                    strokeInset, strokeInset,
                    diameter + strokeInset, diameter + strokeInset
                ),
                180f, 90f
            )
        }
    }
    
    /**
     * Creates a Path for a rectangle with only top corners rounded.
     */
    @JvmStatic
    fun createTopRoundedPath(
        width: Int,
        height: Int,
        strokeInset: Float,
        cornerRadius: Float
    ): Path {
        val diameter = cornerRadius * 2
        
        return Path().apply {
            moveTo(cornerRadius, strokeInset)
            
            arcTo(
                RectF(
                    width - strokeInset - diameter, strokeInset,
                    width - strokeInset, diameter + strokeInset
                ),
                270f, 90f
            )
            
            // Bottom corners are square: straight lines to both bottom corners at the inset.
            lineTo(width - strokeInset, height - strokeInset)
            lineTo(strokeInset, height - strokeInset)
            
            // The arc is joined by a line up the left edge; the path is not closed, so the seam
            // stays at the starting point.
            arcTo(
                RectF(
                    strokeInset, strokeInset,
                    diameter + strokeInset, diameter + strokeInset
                ),
                180f, 90f
            )
        }
    }
    
    /**
     * Creates a simple rectangular Path.
     */
    @JvmStatic
    fun createRectPath(
        width: Int,
        height: Int,
        strokeInset: Float
    ): Path {
        return Path().apply {
            moveTo(strokeInset, strokeInset)
            lineTo(width - strokeInset, strokeInset)
            lineTo(width - strokeInset, height - strokeInset)
            lineTo(strokeInset, height - strokeInset)
            // close() adds the left edge back to the start.
            close()
        }
    }

    /**
     * Creates a Path for a rectangle with only bottom corners rounded.
     */
    @JvmStatic
    fun createBottomRoundedPath(
        width: Int,
        height: Int,
        strokeInset: Float,
        cornerRadius: Float
    ): Path {
        // Top corners are square; only the bottom two use arcs.
        val diameter = cornerRadius * 2
        
        return Path().apply {
            // Start from top-left corner
            moveTo(strokeInset, strokeInset)
            
            // Top edge - straight line to top-right corner
            lineTo(width - strokeInset, strokeInset)
            
            // Right edge - straight line down to bottom-right corner
            // Bottom-right corner arc
            arcTo(
                RectF(
                    width - strokeInset - diameter, height - strokeInset - diameter,
                    width - strokeInset, height - strokeInset
                ),
                360f, 90f
            )
            
            // Bottom edge - straight line to bottom-left arc start
            // Bottom-left corner arc
            arcTo(
                RectF(
                    strokeInset, height - strokeInset - diameter,
                    diameter + strokeInset, height - strokeInset
                ),
                90f, 90f
            )
            
            // Left edge - straight line up from bottom-left corner
            lineTo(strokeInset, 0f)
        }
    }
}
