package zalmerio.eye.util; public class DateUtil {}
