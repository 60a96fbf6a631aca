/*
 * Timer job that keeps the password field at index 1 of the main form only while the first or
 * second action is selected.
 */
import java.util.TimerTask;

final class FormUpdateTask extends TimerTask {
    public final void run(){
        if(owner.actionChoice.getSelectedIndex() > 1) {
            if(owner.mainForm.size() > 2) {
                owner.mainForm.delete(1);
            }
        }  else {
            if(owner.mainForm.size() < 3) {
                owner.mainForm.insert(1, owner.passwordField);
            }
        }
    }
    private HideShow owner;
    public FormUpdateTask(HideShow _owner) {
        owner = _owner;
    }
}
