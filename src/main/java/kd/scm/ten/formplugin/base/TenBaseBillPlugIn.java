package kd.scm.ten.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the tender module's bill plug-ins. The subclasses keep their own helpers (app ids,
 * logs, tabs) private, so nothing is declared here.
 */
public class TenBaseBillPlugIn extends AbstractBillPlugIn {
}
