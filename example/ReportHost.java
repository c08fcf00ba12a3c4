public class ReportHost { public static void main(String[] a) {} }
