/*
 * Opens a frame with a vertical bar chart of net units sold per title per month. createDataset
 * sums netsold from the shop's currentview grouped by title and edate/100, optionally skipping
 * rows whose listprice is 0 or less, and createChart turns the dataset into a bar chart whose
 * month labels the constructor tilts by 45 degrees.
 */
package velvozo;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

/**
 *
 * A bar chart showing the net sales for each title by month
 *
 */
public class SalesDateChart extends ApplicationFrame {
    Bakery myshop;

    public SalesDateChart(String title, Bakery shop, boolean omitFree){
        super(title);
        myshop = shop;
	JFreeChart chart;

	DefaultCategoryDataset dataset = createDataset(omitFree);
	chart = createChart(dataset);

	ChartPanel chartPanel = new ChartPanel(chart);
	chartPanel.setPreferredSize(new Dimension(500, 270));
        // The plot is reached through the finished chart to rotate the category labels so long
        // month keys do not overlap.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        CategoryAxis xAxis = plot.getDomainAxis( );
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
	setContentPane(chartPanel);
    }
    
    @Override
    public void windowClosing(WindowEvent evt){
    }
    
    private DefaultCategoryDataset createDataset(boolean omitFree) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        try {
            Connection conn = myshop.getConn();
	    Statement stat = conn.createStatement();
	    // If edate holds yyyymmdd numbers, integer division by 100 drops the day, so 20111031
	    // groups under 201110.
	    String query = "select sum(netsold), (edate/100), title from currentview ";
            if (omitFree){
                query += " where listprice > 0 ";
            }
            // Ordering by month puts categories in time order, since the dataset keeps columns in
            // the order first seen.
            query += " group by title, (edate/100) order by (edate/100)";
	    ResultSet rs = stat.executeQuery(query);
	    while (rs.next()) {
                int sold = rs.getInt(1);
                String date = rs.getString(2);

                String title = rs.getString(3);
                // The series is the title and the category the month, so each month shows one bar
                // per title.
                dataset.setValue(sold, title, date);
            }
            stat.close();
	} catch (SQLException ex) {
	    // A failed query is logged and whatever was read so far is charted.
	    Logger.getLogger(SalesDateChart.class.getName()).log(Level.SEVERE, null, ex);
        }
        return dataset;
    }

    private JFreeChart createChart(CategoryDataset dataset) {
        JFreeChart chart = ChartFactory.createBarChart (
            "Title Sales by Month", // Title
            "Month", // X-Axis label
            "Sales", // Y-Axis label
            dataset,
            PlotOrientation.VERTICAL,
            true,           // Show Legend
            true,
            false
	);
        return chart;
    }

    /**
     * Shows the chart of the database file named by the first argument.
     */
    public static void main(String[] args) throws Exception {
        SalesDateChart chart = new SalesDateChart("Sales by Title and Month",
            Bakery.openBakery(args[0]), false);
        chart.pack();
        RefineryUtilities.centerFrameOnScreen(chart);
        chart.setVisible(true);
    }
}
