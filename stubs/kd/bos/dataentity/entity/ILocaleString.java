// Stand-in for the platform's ILocaleString: a multi-language text, read in the current language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public interface ILocaleString extends Serializable {
    String getLocaleValue();
}
