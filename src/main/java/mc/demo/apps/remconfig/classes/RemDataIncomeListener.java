/*
 * Callback interface whose single method receives a RemDataIncomeEvent.
 */
package mc.demo.apps.remconfig.classes;

public interface RemDataIncomeListener {

    public void dataIncome(RemDataIncomeEvent event);
}
