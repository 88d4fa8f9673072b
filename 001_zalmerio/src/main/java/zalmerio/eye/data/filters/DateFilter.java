package zalmerio.eye.data.filters; public class DateFilter extends AbstractFilter {}
