// Stand-in for the host platform: a multi-language value as stored.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
