// Stand-in for the platform's AnimationType: how a form opens.
package kd.bos.form;

public enum AnimationType {
    none
}
