// Stand-in for the platform's MobileBillShowParameter: a show parameter of a mobile bill form.
package kd.bos.bill;

import kd.bos.form.MobileFormShowParameter;

public class MobileBillShowParameter extends MobileFormShowParameter {
}
