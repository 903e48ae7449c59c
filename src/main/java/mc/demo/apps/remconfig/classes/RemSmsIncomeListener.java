/*
 * Callback interface whose single method receives a RemSmsIncomeEvent.
 */
package mc.demo.apps.remconfig.classes;

public interface RemSmsIncomeListener {

    public void smsIncome(RemSmsIncomeEvent event);
}
