package trackview.viewtrackapponline.reveltrackapp.models

class RefreshEvent {

}
