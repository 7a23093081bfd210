package contract

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Checkin

/** Presenter of the visitor list: subscribe/unsubscribe follow the screen being shown. */
interface VisitorLogPresenter : BasePresenter {
    fun subscribe()

    fun unsubscribe()

    fun refresh()

    fun onCheckinClick(checkin: Checkin)

    fun changeSite()
}
