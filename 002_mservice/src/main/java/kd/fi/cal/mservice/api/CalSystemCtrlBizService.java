package kd.fi.cal.mservice.api;

/**
 * Ends or reverses the initialisation of cost accounts.
 */
public interface CalSystemCtrlBizService {
    /**
     * Takes and returns JSON text rather than typed objects.
     */
    String doInitBiz(String jsonData);

    String doUnInitBiz(String jsonData);
}
