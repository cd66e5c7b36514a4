package kd.scm.ten.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the tender module's list plug-ins. The subclasses keep their own helpers (app ids,
 * filters, messages) private, so nothing is declared here.
 */
public class TenBaseListPlugin extends AbstractListPlugin {
}
