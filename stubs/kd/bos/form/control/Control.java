// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.form.control;

public class Control {
}
