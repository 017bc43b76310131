# Undeploys a hub deployment from the app server domain: every application named <name>-...,
# and its data source opaHub.ds.<name> unless -keepds is given. Run by the app server's
# scripting tool from the customer tool:
#   wlst.sh opahub_wlst_undeploy.py -scriptdir=<dir> -propfile=<file> -name=<name> -adminserver=<server> -adminurl=<url> [-keepds]
import sys


def arguments(argv):
    values = {}
    for arg in argv:
        if arg.startswith('-') and '=' in arg:
            name, value = arg[1:].split('=', 1)
            values[name] = value.strip('"')
        elif arg.startswith('-'):
            values[arg[1:]] = True
    return values


def say(message):
    print('stdout: ' + message)


def run():
    args = arguments(sys.argv[1:])
    name = args['name']

    connect(url=args['adminurl'], adminServerName=args['adminserver'])
    apps = [app for app in listApplications() if app.startswith(name + '-')]
    if not apps:
        say('No applications of ' + name + ' are deployed')
    for app in apps:
        stopApplication(app)
        undeploy(app)
        say('Application ' + app + ' undeployed')
    data_source = 'opaHub.ds.' + name
    if 'keepds' not in args and data_source in listDataSources():
        deleteDataSource(data_source)
        say('Data source ' + data_source + ' removed')
    disconnect()


try:
    run()
except Exception as e:
    say('Error: ' + str(e))
    exit(1)
exit()
