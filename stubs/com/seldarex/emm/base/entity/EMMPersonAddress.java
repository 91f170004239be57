// Stand-in for the EMM SDK's address-book entry (the code only keeps it in a map).
package com.seldarex.emm.base.entity;

import java.io.Serializable;

/**
 * One person of the EMM address book. The app only caches entries by key.
 */
public class EMMPersonAddress implements Serializable {
}
