package kd.scm.ten.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the tender module's form plug-ins. The subclasses keep their own helpers (app ids,
 * texts, panels) private, so nothing is declared here.
 */
public class TenBaseFormPlugin extends AbstractFormPlugin {
}
