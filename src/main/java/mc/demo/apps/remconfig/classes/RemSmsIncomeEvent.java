/*
 * Event object carrying the text of an incoming SMS, set through setSmsText after construction,
 * along with the source given to the constructor.
 */
package mc.demo.apps.remconfig.classes;

import java.util.EventObject;

public class RemSmsIncomeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String smsText;

    public RemSmsIncomeEvent(Object source) {
        super(source);
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }
}
