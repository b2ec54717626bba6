/*
 * Drives a bottom sheet that hosts one fragment. It holds the sheet's model and content fragment,
 * turns the model's height percentage into pixel sizes, and keeps a stack of titles that is
 * mirrored into the title relay. Title updates from web views, delivered by
 * NotificationRepository, replace the top title. A back press first goes to navigable web content;
 * otherwise navigateBack emits. Dismissal posts a close event carrying the model's tag. Call
 * initialize before reading the heights or titles, since both depend on the model.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnTitleUpdated
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnTitleUpdated
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getDisplayHeight
import at.privatra.sdk.ui.utils.rx.subscribeIO
import java.util.Stack
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class BottomSheetViewModel(
    context: Application,
    notificationRepository: NotificationRepository,
) : ViewModel() {

    private val application = context

    private val notificationRepository = notificationRepository

    private var model: BottomSheetModel? = null

    private val disposables = CompositeDisposable()

    private val backStack = Stack<String>()

    var content: Fragment? = null
        private set

    val isInitialized: Boolean
        get() = content != null

    private var tag: String? = null

    private val titleSubject = BehaviorRelay.createDefault("")
    private val navigateBackSubject = PublishRelay.create<Unit>()
    private val dismissSubject = PublishRelay.create<Unit>()

    val dismiss: PublishRelay<Unit>
        get() = dismissSubject

    val navigateBack: PublishRelay<Unit>
        get() = navigateBackSubject

    val title: BehaviorRelay<String>
        get() = titleSubject

    /**
     * Display height times heightInPercent divided by 100, truncated: 2000 px at 60 gives 1200. A
     * percent of zero or less, or no model yet, gives 0.
     */
    val height: Int
        get() = model?.let {
            if (it.heightInPercent > 0) {
                (application.getDisplayHeight() * it.heightInPercent / 100f).toInt()
            } else
                return@let 0
        } ?: 0

    /**
     * Subtracts 45 dp from the sheet height and clamps at 0, so a very small or zero-height sheet
     * never yields a negative content height.
     */
    val contentHeight: Int
        get() = maxOf(height - application.dpToPx(45), 0)

    /**
     * The display space left above the sheet; it equals the full display height while height is 0.
     */
    val topMargin: Int
        get() = application.getDisplayHeight() - height

    fun initialize(model: BottomSheetModel) {
        this.model = model
        this.tag = model.tag

        // Content is taken from the model only when the model reports itself initialized;
        // otherwise the existing content is kept, which is null on first use.
        if (model.isInitialized) {
            this.content = model.content
        }

        pushTitle(model.title ?: "")
    }

    fun onClosePressed() {
        dismissSubject.accept(Unit)
    }

    fun onBackPressed() {
        val content = this.content ?: return
        // Web content that handled the back navigation itself consumes the press; with no content
        // at all the press is ignored.
        if (content is BCUiWebNavigable && content.navigateBack()) {
            return
        }
        navigateBackSubject.accept(Unit)
    }

    fun onDismissed() {
        notificationRepository.post(
            BottomSheetViewEventOnClose(tag)
        )
    }

    override fun onCleared() {
        content = null
        model = null
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Both subscriptions start at construction and are disposed only in onCleared.
     */
    init {
        disposables.run {
            add(notificationRepository.vasWebViewEvent.subscribeIO(::onVasWebViewEvent))
            add(notificationRepository.webViewEvent.subscribeIO(::onWebViewEvent))
        }
    }

    private fun onVasWebViewEvent(event: BCUiVasWebViewEvent) {
        if (event is BCUiVasWebViewEventOnTitleUpdated &&
            content is BCUiVasWebViewFragment
        ) {
            // Popping and then pushing replaces the current title instead of stacking a new one;
            // on an empty stack the pop fails silently and the title is simply pushed.
            try {
                backStack.pop()
            } catch (e: Exception) {
                // the back stack may already be empty
            }

            pushTitle(event.title)
        }
    }

    private fun onWebViewEvent(event: BCUiWebViewEvent) {
        // A missing model counts as hidden titles, so no title is taken in that case.
        if (event is BCUiWebViewEventOnTitleUpdated &&
            !(model?.hideTitle ?: true) &&
            content != null &&
            content is BCUiWebViewFragment
        ) {
            try {
                backStack.pop()
            } catch (e: Exception) {
                // the back stack may already be empty
            }

            pushTitle(event.title)
        }
    }

    fun popBackStack(fragment: Fragment? = null) {
        // At least one title must have been pushed, or Stack.pop throws. The new top, or "" when
        // the stack is empty, becomes the shown title, and a given fragment replaces the content.
        backStack.pop()
        titleSubject.accept(backStack.lastOrNull() ?: "")
        fragment?.let {
            this.content = it
        }
    }

    fun update(title: String?, content: Fragment) {
        // A null title repeats the current top title, so every update pushes exactly one entry
        // that popBackStack can later remove.
        pushTitle(title ?: backStack.lastOrNull() ?: "")
        this.content = content
    }

    private fun pushTitle(title: String) {
        // While titles are hidden or there is no model, nothing is pushed, so the stack and the
        // relay stay unchanged.
        if (!(model?.hideTitle ?: true)) {
            backStack.push(title)
            titleSubject.accept(title)
        }
    }
}
