// Stand-in for MobTech SMSSDK's EventHandler: told the result of each SMS code request.
package cn.smssdk;

public class EventHandler {
    /** result is SMSSDK.RESULT_COMPLETE or RESULT_ERROR (data then is the Throwable). */
    public void afterEvent(int event, int result, Object data) {
    }
}
