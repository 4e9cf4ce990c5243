/*
 * Callbacks for a login outcome: completion with values, service error, parse error, or
 * cancellation.
 */
package net.brinevio.everlands;

import android.os.Bundle;

public interface FacebookListener {

    public void onComplete(Bundle values);
    
    public void onFacebookError(FacebookError error);
    
    public void onError(ParseException error);
    
    public void onCancel();
}
