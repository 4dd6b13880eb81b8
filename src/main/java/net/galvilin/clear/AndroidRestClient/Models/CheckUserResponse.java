/*
 * Extends ClearHttpResponse with one boolean, Exist, which reads false until setExist is called.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class CheckUserResponse extends ClearHttpResponse {
    private boolean Exist;

    public boolean isExist() {
        return Exist;
    }

    public void setExist(boolean exist) {
        Exist = exist;
    }
}
