/* Stand-in for Google Play services' OnCompleteListener: called once its Task is complete. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
