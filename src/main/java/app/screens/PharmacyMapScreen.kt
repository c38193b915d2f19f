/*
 * Shows a screen's pharmacies as a templated list or as map markers with a bottom panel, and lets
 * a segmented control switch between the two. onScreenSet parses the pharmacy entries and finds
 * the map and segmented views among the content children. It records mapViewIndex and listIndex,
 * then either enters map mode or hides the map. The slide animation, visibility swaps and panel
 * updates all use two child ranges: mapViewIndex..<listIndex for the map and listIndex to the last
 * child for the list. A marker tap or a 'selectMarker' action selects a store and fills the bottom
 * panel; its raw data then feeds prepareRequest.
 */
package app.screens

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.core.view.iterator

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.StoreInfo
import com.gardafen.members.sdk.views.SegmentedFieldView
import com.gardafen.members.sdk.views.MapFieldView

import app.ui.buildPharmacyText
import app.ui.copyField
import app.ui.flattenViews
import app.ui.getFieldData
import app.ui.setFieldData
import app.ui.LocationPermissionFlow
import app.ui.AppUtils
import app.ui.JsonConverter
import app.ui.DebugLog

import res.R

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import kotlin.math.roundToInt

import app.format2.ViewAccessibility
import app.format2.FieldKey
import app.format2.JsonArrayUtils
import app.ui.DimensionUtils
import app.format2.getGlobalRect
import app.format2.RangeUtils

import app.templating.fields.TemplatedDataUtils
import app.templating.fields.buildFieldAt

import org.json.JSONArray
import org.json.JSONObject

import app.events.AppEvent
import app.events.EventSource

import app.network.ServerRequest
import app.network.ServerResponse

import app.presenter.ScreenPresenter
import app.presenter.ViewsPresenter

import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry

import app.events.ControllerEvent

import app.chat.BaseScreen

/**
 * Screen that shows pharmacies as a list and on a map
 */
class PharmacyMapScreen : TemplatedListController() {

    /**
     * Set in initMapView; the screen's onStart, onResume, onPause and onDestroy overrides forward
     * to it only once it is non-null.
     */
    private var mapView: MapFieldView? = null
    /**
     * Null until getMapAsync delivers the map to onMapReady, so every use goes through a safe
     * call.
     */
    private var googleMap: GoogleMap? = null
    /**
     * True while the map is the committed view. It is set at once in enterMapMode, but
     * showListView and showMapView flip it only in onAnimationEnd, so it stays unchanged during a
     * slide.
     */
    private var mapMode = false

    /**
     * Returned by getTemplateId.
     */
    private val screenType = "list"

    /**
     * Kept in a field so the lazily built slideAnimator gets the same update listener once.
     * removeAllListeners in the end callbacks drops only AnimatorListeners, so this update
     * listener stays attached across slides.
     */
    private val slideUpdateListener = ValueAnimator.AnimatorUpdateListener { onSlideAnimationUpdate(it) }

    // Shared slide animator, created on first use
    private val slideAnimator by lazy {
        // One animator serves both directions; showListView and showMapView reset its float range
        // and add a one-shot end listener before each start.
        ValueAnimator().apply {
            duration = 350
            addUpdateListener(slideUpdateListener)
        }
    }

    // Indices, set in refreshScreen()
    private var mapViewIndex = -1   // MapFieldView
    /**
     * Computed in onScreenSet as mapViewIndex + 1, so the map range mapViewIndex..<listIndex holds
     * just the map view. When there is no map view it is -1, like mapViewIndex.
     */
    private var listIndex = -1      // first index after the map view

    /**
     * Called from onScreenSet before super.onScreenSet, so the list data is applied to the screen
     * before the base class handles it.
     */
    private fun applyPharmacyListData(screen: Screen) {
        // Returns without changes when the screen has no 'pharmacy_list_data' value.
        val sourceArray = AppUtils.getScreenValue(screen, "pharmacy_list_data") as JSONArray? ?: return
        TemplatedDataUtils.applyListData(screen, sourceArray, this.getTemplateName())
    }

    /**
     * Centres on the marker while never zooming out below 14. A camera at zoom 11 moves to 14,
     * while one at 16 stays at 16. With animate the move takes 400 ms; otherwise it jumps.
     */
    private fun moveCameraToMarker(marker: Marker, animate: Boolean) {
        googleMap?.let { map ->
            val zoom = map.cameraPosition.zoom.coerceAtLeast(14F)
            val cu = CameraUpdateFactory.newLatLngZoom(marker.position, zoom)
            if (animate) {
                map.animateCamera(cu, 400, null)
            } else {
                map.moveCamera(cu)
            }
        }
    }

    /**
     * Called only from enterMapMode.
     */
    private fun initMapView(pharmacyList: MapFieldView) {
        mapView = pharmacyList
        val mapView2 = pharmacyList

        // The map view gets its create and start calls here. The screen's lifecycle overrides
        // forward onStart, onResume, onPause and onDestroy only after mapView is set, so a map
        // entered after onStart would otherwise never be started.
        mapView2.onCreate(null)
        mapView2.onStart()

        mapView2.getMapAsync(::onMapReady)
    }

    /**
     * Runs once the map is ready. It applies the map settings, places one marker per located
     * store, fits the camera to them and then installs the marker click handler.
     */
    private fun onMapReady(gMap: GoogleMap) {
        googleMap = gMap

        // The my-location layer is turned on only with fine location permission. onEvent,
        // onScreenHidden, onResponse and the two slide methods toggle it later under the same
        // check.
        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            gMap.isMyLocationEnabled = true
            gMap.uiSettings.isMyLocationButtonEnabled = true
        }
        gMap.mapType = 1
        gMap.isBuildingsEnabled = true
        gMap.uiSettings.isMapToolbarEnabled = true
        // Fixed starting camera; zoomToPharmacies below replaces it when its bounds can be
        // applied.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.748368, -73.985809), 15.0f))
        // Clears markers from an earlier call before adding the current stores.
        gMap.clear()

        for (i in pharmacies.indices) {
            val store = pharmacies[i]
            // A store with both lat and lng equal to -1.0 gets no marker, so its marker field
            // stays as it was.
            if (store.lat == -1.0 && store.lng == -1.0) {
                continue
            }

            val markerOpts = MarkerOptions()
            markerOpts.position(LatLng(store.lat, store.lng))
            // The title carries pharmacy_id; onMarkerClicked uses it to match stores whose marker
            // reference is null.
            markerOpts.title(store.pharmacy_id)
            store.marker = gMap.addMarker(markerOpts)
        }

        zoomToPharmacies()
        gMap.setOnMarkerClickListener(::onMarkerClicked)
    }

    /**
     * Runs from onScreenSet when the map can be used. It marks map mode and keeps the map field's
     * data for later copies in onMarkerClicked. It then hides the list children, starts the map
     * and builds the bottom panel.
     */
    private fun enterMapMode(pharmacyList: MapFieldView) {
        mapMode = true

        // Get data model for the map
        val mapData = pharmacyList.field.getFieldData()
        // Held so onMarkerClicked can deep-copy it and write the selected index without changing
        // this stored version.
        mapFieldData = mapData

        val fieldCount = this.contentLayout.childCount

        // Hide the list items while the map is shown
        val r = listIndex..<fieldCount
        if (RangeUtils.containsRange(0..<this.contentLayout.childCount, r)) {
            for (i in r) {
                val view = this.contentLayout.getChildAt(i)
                // The prior visibility of each list child is saved so showListView can restore it
                // rather than forcing VISIBLE.
                this.savedVisibilities[view] = view.visibility
                view.visibility = View.GONE
            }
        }
        initMapView(pharmacyList)
        createBottomPanel()
    }

    /**
     * Only the values "MAP" and "LIST" cause a switch; any other value is ignored.
     */
    private fun onSelectionChanged(segmented: SegmentedFieldView) {
        val fieldValue = segmented.fieldValue
        if (fieldValue == "MAP") {
            showMapView()
        } else if (fieldValue == "LIST") {
            showListView()
        }
    }

    // Creates an invisible bottom panel that is animated into visibility alongside the map
    @SuppressLint("ClickableViewAccessibility")
    private fun createBottomPanel() {
        // The panel fills the width, wraps its content height and is gravity-bottom inside the
        // parent container. It starts GONE and is pushed below its own height once laid out, ready
        // to slide up.
        val panelParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        val panel = LinearLayout(activity)
        panel.layoutParams = panelParams
        panel.orientation = LinearLayout.VERTICAL
        panel.visibility = View.GONE

        // Add manual pharmacy field
        val manualPharmacyField = screenData.fieldForFieldName("manualPharmacy")
        manualPharmacyField?.let { orig ->
            val field = orig.copyField()
            field.padding.top = 2F
            field.padding.bottom = 6F
            addField(panel, null, field)
        }

        // Add submit button
        val submitButton = screenData.fieldForFieldName("submit")
        submitButton?.let { orig ->
            val field = orig.copyField()
            // Renamed so the panel's submit copy does not share the name 'submit' with the
            // original field.
            field.name = "map_submit"
            field.padding.bottom = 16F
            addField(panel, null, field)
        }

        // Every touch on the panel is consumed, so taps on empty panel areas do not fall through
        // to the map beneath it.
        panel.setOnTouchListener(::consumeTouch)

        // Removes a panel left by an earlier onScreenSet, so repeated screen sets do not stack
        // panels in the container.
        bottomPanel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        parentContainer?.addView(panel)

        // When the panel already has a valid layout its height is known now. Otherwise a one-shot
        // layout listener sets the offset after the first layout, when height is no longer 0.
        if (ViewCompat.isLaidOut(panel) && !panel.isLayoutRequested) {
            panel.translationY = panel.height.toFloat()
        } else {
            panel.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    v.translationY = v.height.toFloat()
                }
            })
        }

        // Assigned last, so the removal above acts on the previous panel rather than this one.
        bottomPanel = panel
    }

    // Consumes every touch on the bottom panel
    private fun consumeTouch(view: View, event: MotionEvent): Boolean = true

    /**
     * The condition reduces to the voice assistant being active while switch access is off. Only
     * then is accessibility focus moved.
     */
    private fun focusTemplatedView() {
        if ((SdkCore.isVoiceAssistantActive() || SdkCore.isSwitchAccessEnabled()) &&
            SdkCore.isVoiceAssistantActive() && !SdkCore.isSwitchAccessEnabled()
        ) {
            // Move accessibility focus to the first templated view
            val focusView: View? = this.contentLayout.children.firstOrNull {
                // Only children that carry a non-empty String under the templated view type tag
                // count as templated views.
                val tag = it.getTag(R.id.gardafen_templated_view_type_tag)
                return@firstOrNull tag is String && tag.isNotEmpty()
            }

            focusView?.let { ViewAccessibility.requestAccessibilityFocus(it) }
        }
    }

    /**
     * Handles the 'selectMarker' action from a templated list item. It reads the item's data model
     * and finds the store whose rawData equals it. Then it selects that store's marker and panel
     * content without animation.
     */
    private fun handleSelectMarker(field: Field2) {
        // Get templated field data model
        val fieldDataModelKey = "templated_field_data_model_key"
        val dataModelValue: Any? = AppUtils.getFieldValue(field, fieldDataModelKey)
        val dataModel: JSONObject = (if (dataModelValue is JSONObject) {
            val registry = JsonDeserializerRegistry
            // The deserializer for JSONObject is looked up in the registry. If none is registered,
            // the failure is logged and the raw JSONObject value is used instead.
            val deserializerResult = runCatching {
                registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<*>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " +
                            JSONObject::class + ". It should be added manually to " +
                            JsonDeserializerRegistry::class.qualifiedName + ".jsonDeserializableMap"
                    )
            }
            deserializerResult.exceptionOrNull()?.let {
                DebugLog.error(registry, it.message)
            }
            deserializerResult.getOrNull()?.fromJsonOrNull(dataModelValue) ?: dataModelValue
        } else {
            null
        }) as JSONObject? ?: return

        // Find corresponding pharmacy
        val store = pharmacies.firstOrNull {
            // Compared with ==, which for JSONObject uses its equals, against the rawData kept for
            // each parsed store.
            it.rawData == dataModel
        }
        store?.let {
            it.marker?.let { marker ->
                selectMarker(marker, animate = false)
            }
            updateBottomPanelFor(it, animate = false)
            selectPharmacy(it)
        }
    }

    // Handles a marker tap; the event is always consumed
    private fun onMarkerClicked(marker: Marker): Boolean {
        // Handles a marker tap. Returning true tells the map the event was consumed, so its
        // default behaviour of showing an info window and centring the camera is skipped;
        // selectMarker does its own camera move.
        activity.hideKeyboard()

        // Determine corresponding store
        var selectedIndex = -1
        var selectedStore: StoreInfo? = null
        // The loop does not break, so when several stores match, the last one wins. A tap that
        // matches none leaves selectedIndex at -1.
        for ((i, store) in pharmacies.withIndex()) {
            val m = store.marker
            // A store matches when it holds this marker. A store with no marker matches when its
            // pharmacy_id equals the marker title set in onMapReady.
            if (m != null && m == marker || (store.marker == null && store.pharmacy_id == marker.title)) {
                selectedIndex = i
                selectedStore = store
            }
        }

        // The marker is recoloured and the camera moved even when no store matched.
        selectMarker(marker)
        if (selectedStore != null) {
            // Update bottom display panel
            updateBottomPanelFor(selectedStore)

            // Select corresponding pharmacy entry
            selectPharmacy(selectedStore)
        }

        // Store the selected index in a copy of the map field's data
        val selectedField = mapView?.field
        if (selectedField != null) {
            // Nothing is written to the copy when mapFieldData is null, and setFieldData then
            // receives null.
            val rawMapData = mapFieldData?.let { JsonArrayUtils.deepCopy(it) }?.also {
                TemplatedDataUtils.setSelectedIndex(it, selectedIndex, pharmacies.size)
            }
            selectedField.setFieldData(rawMapData)
        }

        // Run the map field's onMarkerSelect action event states
        val action = ControllerEvent("onMarkerSelect")
        val mapField = mapView?.field
        val fieldKey = mapField?.let {
            FieldKey.of(it)
        }
        // The event goes out after the field data update above, so handlers of onMarkerSelect see
        // the new selected index.
        dispatchEvent(action, fieldKey)

        return true
    }

    /**
     * Stores the chosen store as the current selection in two places: selectedData, read by
     * prepareRequest, and a new screen action data object under 'selectedData'.
     */
    private fun selectPharmacy(store: StoreInfo) {
        // Keep the selected store's raw data as the screen's selection data
        val dataModel = store.rawData
        try {
            // Clearing first empties the old selection even when the conversion below throws. In
            // that case selectedData stays empty, and prepareRequest sends a null pharmacy_id.
            selectedData.clear()
            selectedData = JsonConverter.toMap(dataModel)
        } catch (e: Exception) {
            // ignore
        }

        try {
            // A fresh object replaces any earlier action data rather than adding to it.
            screenData.action.data = JSONObject()

            screenData.action.data.put("selectedData", dataModel)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Sets up both slide directions before the animator starts. It makes the map and panel visible
     * and moves the list children right by the container width. It also lifts them by the map
     * height so they line up with where the map sits.
     */
    private fun moveViewsOffscreen() {
        val mapview = mapView ?: return
        val mapViewLayoutParams = mapview.layoutParams as LinearLayout.LayoutParams
        // Height of the map view including its margins
        val mapViewHeight: Int =
            mapview.height + mapViewLayoutParams.topMargin + mapViewLayoutParams.bottomMargin
        // If the map is 600 px tall with 10 px top and bottom margins, each list child gets
        // translationY -620. It then appears at the map's top while the map still takes space
        // above it.
        val yOffset: Float = -mapViewHeight.toFloat()

        // Offset list views by the container width
        val xOffset = contentLayout.width.toFloat()

        val listEnd = contentLayout.childCount
        // Move list above the screen
        val rListView = listIndex..<listEnd
        if (RangeUtils.containsRange(0..<contentLayout.childCount, rListView)) {
            for (i in rListView) {
                val view = contentLayout.getChildAt(i)
                view.translationY = yOffset
                view.translationX = xOffset
            }
        }

        val rMapView = mapViewIndex..<listIndex
        if (RangeUtils.containsRange(0..<contentLayout.childCount, rMapView)) {
            for (i in rMapView) {
                val view = contentLayout.getChildAt(i)
                view.visibility = View.VISIBLE
            }

            // The panel is made visible only when the map range passes the range check.
            bottomPanel?.visibility = View.VISIBLE
        }
    }

    // Slide animation update callback
    private fun onSlideAnimationUpdate(animator: ValueAnimator) {
        // For showListView the value runs 0 to -width, so the map leaves left and the list enters
        // from the right. For showMapView it runs -width to 0, so the map enters from the left and
        // the list leaves right.
        val value = animator.animatedValue as Float
        val l = contentLayout.width.toFloat()
        val screenWidth = l
        val mapViewOffset = value + screenWidth
        val listViewOffset = value

        // Move MAP view
        val rMapView = mapViewIndex..<listIndex
        if (RangeUtils.containsRange(0..<contentLayout.childCount, rMapView)) {
            rMapView.forEach { i ->
                val view = contentLayout.getChildAt(i)
                // We are animating x:[-screenWidth,0]
                view.translationX = listViewOffset
            }

            // Move bottom panel
            bottomPanel?.translationX = listViewOffset
        }

        // Move LIST view
        val rListView = listIndex..<contentLayout.childCount
        if (RangeUtils.containsRange(0..<contentLayout.childCount, rListView)) {
            rListView.forEach { i ->
                val view = contentLayout.getChildAt(i)
                // We are animating x:[0,screenWidth]
                view.translationX = mapViewOffset
            }
        }
    }

    /**
     * Gives every store marker the default icon, then tints the given marker by
     * screenData.barColor. "green" uses hue 120, "purple" 260, and any other value 180. The camera
     * then moves to the marker.
     */
    private fun selectMarker(marker: Marker, animate: Boolean = true) {
        // Reset all markers to the default icon
        for (store in pharmacies) {
            val m = store.marker ?: continue
            m.setIcon(BitmapDescriptorFactory.defaultMarker())
        }

        val color = screenData.barColor
        if (color == "green") {
            val icon = BitmapDescriptorFactory.defaultMarker(120.0F)
            marker.setIcon(icon)
        } else if (color == "purple") {
            val icon = BitmapDescriptorFactory.defaultMarker(260.0F)
            marker.setIcon(icon)
        } else {
            val icon = BitmapDescriptorFactory.defaultMarker(180.0F)
            marker.setIcon(icon)
        }

        moveCameraToMarker(marker, animate = animate)
    }

    /**
     * Fits the camera to all stores that have coordinates, with 42.5 dp of padding converted to
     * pixels.
     */
    private fun zoomToPharmacies() {
        if (googleMap == null) return
        val builder = LatLngBounds.Builder()
        var minLat = 90.0
        var minLng = 180.0
        var maxLat = -90.0
        var maxLng = -180.0

        for (store in pharmacies) {
            // This skips a store when either coordinate is -1.0, while onMapReady skips only when
            // both are.
            if (store.lat == -1.0 || store.lng == -1.0) continue

            builder.include(LatLng(store.lat, store.lng))
            if (store.lat < minLat)
                minLat = store.lat
            if (store.lng < minLng)
                minLng = store.lng
            if (store.lat > maxLat)
                maxLat = store.lat
            if (store.lng > maxLng)
                maxLng = store.lng
        }

        if (pharmacies.size > 0) {
            // Pad the bounds around the midpoint of all stores
            val midLat = (maxLat + minLat) / 2
            val midLng = (maxLng + minLng) / 2

            builder.include(LatLng(midLat - 0.00625, midLng - 0.00625))
            builder.include(LatLng(midLat + 0.00625, midLng + 0.00625))
        }

        // Any IllegalStateException from building the bounds or moving the camera is swallowed.
        // The camera then keeps its previous position.
        try {
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), DimensionUtils.dpToPx(42.5f).roundToInt()))
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * The panel built by createBottomPanel and attached to parentContainer; null until map mode is
     * entered.
     */
    private var bottomPanel: ViewGroup? = null

    /**
     * Slides from map to list. It returns early while a slide is running, when the list is already
     * committed, or when there is no map view.
     */
    private fun showListView() {
        if (slideAnimator.isRunning) return
        if (!mapMode) return
        if (mapView == null) return

        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            googleMap?.isMyLocationEnabled = false
        }
        // Lock the map view height so it doesn't recalculate mid-slide
        mapView?.let { it.layoutParams.height = it.height }

        // Make list view items visible and conceptually in position
        val r = listIndex..<contentLayout.childCount
        if (RangeUtils.containsRange(0..<contentLayout.childCount, r)) {
            r.forEach { i ->
                val view = contentLayout.getChildAt(i)
                // Restores each visibility saved by enterMapMode or showMapView, or VISIBLE for a
                // view without a saved value.
                view.visibility = savedVisibilities[view] ?: View.VISIBLE
            }
        }

        // Now move the views offscreen so we can slide them in
        moveViewsOffscreen()

        // Run slide animation map out, list in
        slideAnimator.cancel()
        slideAnimator.setFloatValues(0f, -contentLayout.width.toFloat())
        slideAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // mapMode turns false only when the slide ends, which is when the map and panel
                // are set GONE.
                mapMode = false

                // Map is out of sight
                val rMapView = mapViewIndex..<listIndex
                if (RangeUtils.containsRange(0..<contentLayout.childCount, rMapView)) {
                    rMapView.forEach { i ->
                        contentLayout.getChildAt(i).visibility = View.GONE
                    }
                    bottomPanel?.visibility = View.GONE
                }

                // List view is in position
                val rListView = listIndex..<contentLayout.childCount
                if (RangeUtils.containsRange(0..<contentLayout.childCount, rListView)) {
                    rListView.forEach { i ->
                        val view = contentLayout.getChildAt(i)
                        // The list returns to translation 0 after the map is GONE. It no longer
                        // needs the upward offset from moveViewsOffscreen, because the map's space
                        // is gone.
                        view.translationX = 0f
                        view.translationY = 0f
                    }
                }

                // Drop this listener
                slideAnimator.removeAllListeners()
            }
        })
        slideAnimator.start()
    }

    /**
     * Slides from list to map, with the same early returns as showListView but requiring that the
     * list is committed.
     */
    private fun showMapView() {
        if (slideAnimator.isRunning) return
        if (mapMode) return
        if (mapView == null) return

        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            googleMap?.isMyLocationEnabled = true
        }

        // Capture current visibility of list views
        val r = listIndex..<contentLayout.childCount
        if (RangeUtils.containsRange(0..<contentLayout.childCount, r)) {
            r.forEach { i ->
                val view = contentLayout.getChildAt(i)
                // Visibilities are saved before the slide so showListView can restore them after
                // the list has been set GONE.
                savedVisibilities[view] = view.visibility
            }
        }

        // Now move the views offscreen so we can slide them in
        moveViewsOffscreen()

        // Run slide animation list out, map in
        slideAnimator.cancel()
        slideAnimator.setFloatValues(-contentLayout.width.toFloat(), 0f)
        slideAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // The list children keep their offsets from moveViewsOffscreen; the next
                // showListView sets them again before sliding.
                mapMode = true

                // List is out of sight
                val rListView = listIndex..<contentLayout.childCount
                if (RangeUtils.containsRange(0..<contentLayout.childCount, rListView)) {
                    rListView.forEach { i ->
                        val view = contentLayout.getChildAt(i)
                        view.visibility = View.GONE
                    }
                }

                // Drop this listener
                slideAnimator.removeAllListeners()
            }
        })

        slideAnimator.start()
    }

    /**
     * A deferred layout listener from an earlier updateBottomPanelFor call that had no layout yet.
     * It is removed before a new update so two deferred updates never both run.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Puts the templated 'map' view of the chosen store into the bottom panel. It then adds bottom
     * padding to the map equal to the part of the panel that covers it, either at once or animated
     * as the panel slides up.
     */
    private fun updateBottomPanelFor(store: StoreInfo, animate: Boolean = true) {
        val newIndex = pharmacies.indexOf(store)
        // Return early if we are already updating bottom panel to this index
        if (selectedPharmacyIndex == newIndex) {
            return
        }
        // Update index
        selectedPharmacyIndex = newIndex

        val panel = bottomPanel ?: return
        val mapFieldView = mapView ?: return

        // Get templated data model for panel
        val displayData = getTemplatedList()?.let {
            // The display field is built from the templated list at the store's index. Without a
            // templated list or a built field, the panel is left unchanged.
            it.buildFieldAt(newIndex, "map", getTemplateName())
        }
        if (displayData == null) {
            return
        }

        // Remove previously added templated views
        for (view in panel.iterator()) {
            val obj = view.getTag(R.id.gardafen_templated_view_type_tag)
            val baseClassIdentifier = ((obj as? String) ?: "")
            // Only views tagged with a non-empty templated view type tag are removed from the
            // panel.
            if (baseClassIdentifier.isNotEmpty()) {
                panel.removeView(view)
            }
        }

        // Add field
        addField(panel, 0, displayData)
        if (mapMode) {
            panel.visibility = View.VISIBLE
        }

        // Drop the layout listener of a previous update
        if (pendingLayoutListener != null) {
            panel.removeOnLayoutChangeListener(pendingLayoutListener)
        }

        if (ViewCompat.isLaidOut(panel) && !panel.isLayoutRequested) {
            // Space between the map view's bottom and the parent container's bottom
            val parent = parentContainer
            val parentRect = parent?.getGlobalRect() ?: Rect()
            val mapBottom = (mapFieldView.parent as? View)?.getGlobalRect()?.top ?: 0

            // Distance from the map's bottom edge to the parent container's bottom, in global
            // coordinates. Panel height up to this amount covers no map, so it adds no padding.
            val hiddenBottom = parentRect.bottom - (mapFieldView.bottom + mapBottom)

            val panelHeight = panel.height.toFloat()
            // The slide-up runs only if the panel is still not VISIBLE at this point; the mapMode
            // branch above has already set it VISIBLE in map mode.
            if (animate && panel.visibility != View.VISIBLE) {
                panel.translationY = panelHeight
                val translationAnimator = ValueAnimator.ofFloat(panelHeight, 0f)
                translationAnimator.duration = 400
                translationAnimator.addUpdateListener {
                    val translation = it.animatedValue as Float

                    panel.translationY = translation

                    // Animate map view size
                    val bottomHeight = panelHeight - translation

                    // With a 300 px panel and hiddenBottom 100, padding goes from 0 at the start,
                    // when translation is 300, to 200 at the end. It never goes negative.
                    val paddingBottom =
                        (bottomHeight - hiddenBottom).coerceAtLeast(0f).toInt()
                    mapFieldView.setPadding(
                        mapFieldView.paddingLeft,
                        mapFieldView.paddingTop,
                        mapFieldView.paddingRight,
                        paddingBottom
                    )
                }
                translationAnimator.start()
            } else {
                panel.translationY = 0f
                val bottomHeight = panelHeight - hiddenBottom

                val paddingBottom =
                    (bottomHeight.coerceAtLeast(0f)).toInt()
                mapFieldView.setPadding(
                    mapFieldView.paddingLeft,
                    mapFieldView.paddingTop,
                    mapFieldView.paddingRight,
                    paddingBottom
                )
            }
            pendingLayoutListener = null
        } else {
            // Same computation as above, run once after the panel's next layout, when its height
            // is known.
            pendingLayoutListener = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)

                    val parent = parentContainer
                    val parentRect = parent?.getGlobalRect() ?: Rect()
                    val mapBottom = (mapFieldView.parent as? View)?.getGlobalRect()?.top ?: 0

                    val hiddenBottom = parentRect.bottom - (mapFieldView.bottom + mapBottom)

                    val panelHeight = panel.height.toFloat()
                    if (animate && panel.visibility != View.VISIBLE) {
                        panel.translationY = panelHeight
                        val translationAnimator = ValueAnimator.ofFloat(panelHeight, 0f)
                        translationAnimator.duration = 400
                        translationAnimator.addUpdateListener {
                            val translation = it.animatedValue as Float
                            panel.translationY = translation
                            // Animate map view size
                            val bottomHeight = panelHeight - translation
                            val paddingBottom =
                                (bottomHeight - hiddenBottom).coerceAtLeast(0f).toInt()
                            mapFieldView.setPadding(
                                mapFieldView.paddingLeft,
                                mapFieldView.paddingTop,
                                mapFieldView.paddingRight,
                                paddingBottom
                            )
                        }
                        translationAnimator.start()
                    } else {
                        panel.translationY = 0f
                        val bottomHeight = panelHeight - hiddenBottom
                        val paddingBottom =
                            (bottomHeight.coerceAtLeast(0f)).toInt()
                        mapFieldView.setPadding(
                            mapFieldView.paddingLeft,
                            mapFieldView.paddingTop,
                            mapFieldView.paddingRight,
                            paddingBottom
                        )
                    }
                }
            }
            panel.addOnLayoutChangeListener(pendingLayoutListener)
        }
    }

    /**
     * After the base handling of any event, the my-location layer is turned back on while in map
     * mode, given permission.
     */
    override fun onEvent(activityType: AppEvent, state: HashMap<EventSource, Any>?) {
        super.onEvent(activityType, state)

        if (mapMode) {
            if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
                googleMap?.isMyLocationEnabled = true
            }
        }
    }

    /**
     * The my-location layer is turned off whenever the screen is hidden, given permission.
     */
    override fun onScreenHidden() {
        super.onScreenHidden()

        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            googleMap?.isMyLocationEnabled = false
        }
    }

    override fun getTemplateId(): String = screenType

    /**
     * Counts the fields up to and including the first field of type 'mapViewField'. With the map
     * at position 2 it returns 3. Without one, the base count is used.
     */
    override fun countFields(screen: Screen): Int {
        // Index of the map view field
        val mapViewIndex = screen.fields.indexOfFirst { field ->
            val fieldType = field.type
            fieldType == "mapViewField"
        }
        return if (mapViewIndex != -1) (mapViewIndex + 1) else super.countFields(screen)
    }

    /**
     * Adds the bottom panel's direct children to the focusable views only when the panel is
     * VISIBLE and has children.
     */
    override fun getFocusableViews(): ArrayList<View> {
        val arrayList = super.getFocusableViews()

        bottomPanel?.let { bottomPanel ->
            if (bottomPanel.visibility != View.VISIBLE || bottomPanel.childCount == 0) {
                null
            } else {
                bottomPanel
            }
        }?.let { bottomPanel ->
            arrayList.addAll(bottomPanel.children)
        }

        return arrayList
    }

    /**
     * The progress indicator is hidden only when not embedded, and the my-location layer is turned
     * off before the base handles the response.
     */
    override fun onResponse(response: ServerResponse) {
        if (!AppUtils.isEmbedded()) {
            activity.hideProgress()
        }
        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            googleMap?.isMyLocationEnabled = false
        }
        super.onResponse(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    /**
     * Rebuilds the screen's pharmacy state on each call: list data, parsed stores, container,
     * child indices, then map or list mode and the segmented listener.
     */
    override fun onScreenSet(screen: Screen?) {
        if (screen != null) {
            applyPharmacyListData(screen)
        }
        super.onScreenSet(screen)

        // get pharmacies
        val pharmaciesPlus = getTemplatedList()
            ?.data
            ?.get(getTemplateName())
            ?.mapNotNull {
                (StoreInfoParser.deserializer as JsonDeserializer<*>).fromJsonOrNull(it) as StoreInfo?
            } ?: emptyList()

        // The list is cleared first, so every refresh replaces the previous entries.
        pharmacies.clear()
        pharmacies.addAll(
            pharmaciesPlus
        )

        DebugLog.debug(this, "pharmacies=$pharmacies")

        // The bottom panel is later attached to this container; when refreshLayout is not a
        // ViewGroup it is null and no panel is attached.
        this.parentContainer = refreshLayout as? ViewGroup

        val segmentedIndexDiff = 1

        val fields = this.fieldViews.values
        val segmentedView = fields.firstOrNull {
            it is SegmentedFieldView
        } as? SegmentedFieldView
        val pharmacyList = fields.firstOrNull {
            it is MapFieldView
        } as? MapFieldView

        val pharmacyListIndex = pharmacyList?.let {
            val index = this.contentLayout.indexOfChild(pharmacyList)
            index
        } ?: -1

        // Index among contentLayout children, not among screen fields, because the ranges below
        // index contentLayout directly.
        this.mapViewIndex = pharmacyListIndex

        // Only compute listIndex if mapViewIndex is valid
        this.listIndex = if (this.mapViewIndex >= 0) {
            this.mapViewIndex + segmentedIndexDiff
        } else {
            this.mapViewIndex
        }

        // Stay in list view in these accessibility modes
        var autoSelectListView = SdkCore.isVoiceAssistantActive() || SdkCore.isSwitchAccessEnabled()
        var handled = false

        // Map mode needs a map field, maps enabled, Play services available, and neither voice
        // assistant nor switch access active. Otherwise the list stays and the map controls are
        // hidden.
        if (pharmacyList != null && AppUtils.isMapsEnabled() &&
            AppUtils.isPlayServicesAvailable(activity) && !autoSelectListView
        ) {
            enterMapMode(pharmacyList)
            handled = true
        }

        if (!handled) {
            // Without map mode the segmented control and the map view are GONE, so the screen
            // shows only the list.
            segmentedView?.visibility = View.GONE
            val r = mapViewIndex..<listIndex
            if (RangeUtils.containsRange(0..<contentLayout.childCount, r)) {
                r.forEach { i ->
                    contentLayout.getChildAt(i).visibility = View.GONE
                }

                bottomPanel?.visibility = View.GONE
            }
        }

        segmentedView?.let { segmentedView1 ->
            setupSegmentedListener(segmentedView1)
        }
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    /**
     * Adds the selected store to the request. The vendor id and code are sent when both exist;
     * otherwise pharmacy_id is sent, which is null when nothing is selected.
     */
    override fun prepareRequest(request: ServerRequest) {
        super.prepareRequest(request)

        if (selectedData.containsKey("erx_vendor_id") && selectedData.containsKey("erx_vendor_code")) {
            request.params.put("erx_vendor_id", selectedData.get("erx_vendor_id"))
            request.params.put("erx_vendor_code", selectedData.get("erx_vendor_code"))
        } else {
            request.params.put("pharmacy_id", selectedData.get("pharmacy_id"))
        }

        val pharmacyName = ((selectedData.get("StoreName") as? String) ?: "")
        val addressLine1 = (selectedData.get("Address|AddressLine1") as? String) ?: ""
        val addressLine2 = (selectedData.get("Address|AddressLine2") as? String) ?: ""
        val city = (selectedData.get("Address|City") as? String) ?: ""
        val state = (selectedData.get("Address|State") as? String) ?: ""
        val postalCode = (selectedData.get("Address|ZipCode") as? String) ?: ""
        // Only a phone value of exactly 10 characters is formatted. "5551234567" becomes "(555)
        // 123-4567"; any other length gives an empty phone text.
        val phoneNumber = ((selectedData.get("PrimaryPhone") as? String) ?: "").takeIf {
            it.length == 10
        }?.let {
            "(" + it.substring(0, 3) + ") " + it.substring(
                3,
                6
            ) + "-" + it.substring(6, it.length)
        }

        val pharmacyText = buildPharmacyText(
            pharmacyName, addressLine1, addressLine2, city, state, postalCode,
            (phoneNumber ?: "")
        )
        request.params.put("pharmacy_view", pharmacyText)
    }

    override fun onAction(
        action: Action?,
        field: Field2?,
    ) {
        // A null action or field goes straight to the base class.
        if (action == null || field == null) {
            super.onAction(action, field)
            return
        }

        val value = action.value
        when {
            // Only the 'selectMarker' action value is handled here; every other value goes to the
            // base class.
            value == "selectMarker" -> {
                // Match selected pharmacy with marker, if any
                handleSelectMarker(field)
            }

            else -> super.onAction(action, field)
        }
    }

    override fun createController(definition: Screen?): BaseScreen? {
        val controller = super.createController(definition)
        // A screen opened from here (PharmacyMapDetail) shows the pharmacy tapped on the map, in its
        // own copy of its definition.
        pharmacies.getOrNull(selectedPharmacyIndex)?.let { controller?.screen?.data?.put("pharmacy_data", it) }
        return controller
    }

    override fun onScreenShown() {
        super.onScreenShown()
        // Focus is moved after the base class has shown the screen.
        focusTemplatedView()
    }

    private fun setupSegmentedListener(
        segmentedView: SegmentedFieldView,
    ) {
        // Called at the end of each onScreenSet, and routes each selection change of the segmented
        // control to onSelectionChanged.
        segmentedView.setOnSelectionChangeListener(object : SegmentedFieldView.OnSelectionChangeListener {
            override fun onSelectionChanged() {
                this@PharmacyMapScreen.onSelectionChanged(segmentedView)
            }
        })
    }

    /**
     * Filled in onScreenSet from the templated list. Marker click and action lookups, camera
     * bounds and the selected index all refer to positions in this list.
     */
    private val pharmacies: MutableList<StoreInfo> = ArrayList<StoreInfo>()
    private var mapFieldData: JSONObject? = null
    private var parentContainer: ViewGroup? = null

    /**
     * -1 means no store is selected. updateBottomPanelFor sets it, and createController reads it.
     */
    private var selectedPharmacyIndex = -1

    /**
     * Keyed by view, saving list children's visibility across map and list switches.
     */
    private val savedVisibilities = mutableMapOf<View, Int>()

    /**
     * The presenter's views are all views flattened from every screen field plus every descendant
     * of the bottom panel. Collected in a set, so a view found twice is listed once.
     */
    override fun createPresenter(): ScreenPresenter {
        return ViewsPresenter {
            val allFields = HashSet<View>()

            val fieldViews = ArrayList<View>()
            for (field in screenData.fields) {
                fieldViews.addAll(field.flattenViews())
            }
            allFields.addAll(fieldViews)

            // bottomPanel is read when the lambda runs, so no panel views are added while it is
            // null.
            val bottomPanelFields = bottomPanel?.let {
                it.descendants
            } ?: emptySequence()
            allFields.addAll(bottomPanelFields)

            allFields
        }
    }

    companion object
}
